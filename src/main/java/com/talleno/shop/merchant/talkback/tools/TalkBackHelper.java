/*
 * Static helpers for the merchant side of an intercom call. OutCallUser asks the server for a call
 * and, on success, stores the call id and video id in static fields, saves the SIP server settings
 * and opens the call screen. playVoice and stopVoice share one static MediaPlayer, so at most one
 * prompt plays at a time. The remaining methods resize a SurfaceView inside a RelativeLayout and
 * format call time.
 */
package com.talleno.shop.merchant.talkback.tools;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talleno.shop.merchant.MainActivity;
import com.talleno.shop.merchant.apis.TalkbackService;
import com.talleno.shop.merchant.talkback.model.MerchantCallRequest;
import com.talleno.shop.merchant.talkback.model.MerchantCallResponse;
import com.talleno.talkback.api.TalkBackApi;
import com.talleno.talkback.utils.SettingsUtils;
import com.torsano.cbase.http.CHttpBaseAction;
import com.torsano.cnetwork.HttpManager;
import com.torsano.lib.helper.Utils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 对讲工具：呼叫用户、提示音、视频窗口大小、通话时间
 */
public class TalkBackHelper {
    private static final String TAG = "TalkBackHelper";

    /**商户自己的SIP账号(呼叫用户时服务端分配)*/
    public static String mMyVideoId;
    /**当前呼出的通话id，挂断时上报*/
    public static String mCurCallId;
    /**
     * Replaced with a fresh Retrofit proxy on every OutCallUser call.
     */
    public static TalkbackService mTalkbackService;

    /**
     * The one active prompt player, or null when nothing is playing; shared by playVoice,
     * stopVoice and the completion listener.
     */
    private static MediaPlayer mPlayer;

    /**
     * Runs once per playVoice, either when the sound finishes or at once when it cannot be
     * created; it does not run when stopVoice cuts playback short.
     */
    public interface VoicePlayEnd {
        void playEnd();
    }

    /**向服务端申请呼叫用户，成功后保存通话信息并打开呼叫页面*/
    public static void OutCallUser(final Context ctx, CallUserInfo info) {
        // createService builds the shared Retrofit the first time it is used, so UrlConfig and
        // HttpManager.init must already be set up.
        mTalkbackService = HttpManager.createService(TalkbackService.class);
        // The request runs on the io scheduler and both callbacks run on the main thread, so the
        // toast, prefs writes and activity start all happen on the UI thread.
        mTalkbackService.callUser(new MerchantCallRequest(info.getShopId().intValue(), info.getUserId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CHttpBaseAction<MerchantCallResponse>(ctx) {
                               // Reached only when the response code is 0; any other code goes to
                               // CHttpBaseAction.onFailedCall, which shows the server msg.
                               @Override
                               public void onSuccessedCall(MerchantCallResponse response) {
                                   TalkbackLog.i(TAG, "OutCallUser callId:" + response.getCallId() + " videoId:" + response.getVideoId()
                                           + " sipInfo:" + response.getSipInfo() + " online:" + response.isOnline());
                                   // Both ids are stored in statics before the call screen starts,
                                   // so anything it opens can already read them.
                                   mCurCallId = response.getCallId();
                                   mMyVideoId = response.getVideoId();
                                   // sipInfo: ip_port_UDP
                                   String[] sipInfos = String.valueOf(response.getSipInfo()).split("_");
                                   // Settings change only for exactly three parts. For example,
                                   // h_5060_udp stores ip h, port 5060 and transport 1; any other
                                   // count keeps the previously saved values.
                                   if (sipInfos.length == 3) {
                                       SettingsUtils.setLinPhoneIP(ctx, sipInfos[0]);
                                       SettingsUtils.setLinPhonePort(ctx, sipInfos[1]);
                                       // Transport code 1 means UDP, matched case-insensitively;
                                       // any other third part stores 0, which SettingsUtils reads
                                       // back as tcp.
                                       SettingsUtils.setLinphoneProtype(ctx, "UDP".equalsIgnoreCase(sipInfos[2]) ? "1" : "0");
                                   }
                                   // The shared calling flag is set before the call screen starts.
                                   TalkBackApi.mIsCalling = true;
                                   MainActivity.startOutCallActivity(response.isOnline());
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Transport and parse errors come here rather than to
                                // onFailedCall: the stack trace is printed and a network error
                                // toast is shown.
                                throwable.printStackTrace();
                                Utils.showMsg(ctx, "网络异常，请检查网络！");
                            }
                        });
    }

    /**播放提示音，同时只播一个；播完(或无法播放)回调playEnd*/
    public static void playVoice(Context ctx, int rawId, final VoicePlayEnd end) {
        // Any earlier prompt is stopped and released first, so only one player exists and the old
        // one never reports completion.
        stopVoice();
        mPlayer = MediaPlayer.create(ctx, rawId);
        // MediaPlayer.create returns null when the resource cannot be prepared; the caller still
        // gets playEnd, synchronously, before this method returns.
        if (mPlayer == null) {
            end.playEnd();
            return;
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player is released before playEnd, and mPlayer is cleared only if it still
                // points at this player, since a later playVoice may have replaced it.
                mp.release();
                if (mPlayer == mp) {
                    mPlayer = null;
                }
                end.playEnd();
            }
        });
        mPlayer.start();
    }

    public static void stopVoice() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**视频窗口全屏(父布局是RelativeLayout)*/
    public static void showFullScreen(SurfaceView view) {
        // The cast needs the view's parent to be a RelativeLayout; other layout params throw
        // ClassCastException.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        // Resets the small-window margins so the full-screen view fills the whole parent.
        lp.setMargins(0, 0, 0, 0);
        // The params are changed in place, so they must be set again to trigger a new layout.
        view.setLayoutParams(lp);
    }

    /**本地预览小窗：右上角 120x160dp*/
    public static void showSmallVedio(Context ctx, SurfaceView view) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.width = dp(ctx, 120);
        lp.height = dp(ctx, 160);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The window sits 96dp below the top edge and 12dp in from the right edge.
        lp.setMargins(0, dp(ctx, 96), dp(ctx, 12), 0);
        view.setLayoutParams(lp);
    }

    private static int dp(Context ctx, int dp) {
        // Converts dp to pixels by screen density and truncates. For example, 120dp at density 2.0
        // gives 240px, and 12dp at 1.5 gives 18px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    /**显示通话时间 mm:ss*/
    public static void refreshTime(int seconds, TextView tv) {
        // Minutes are not capped at 59: 125 gives 02:05 and 3725 gives 62:05.
        tv.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
    }
}
