/*
 * Handles incoming video-call push messages. onReceive turns the JSON content into a
 * MerchantCallMessage and then branches on the push flag. For a call, it either reports the line
 * as busy through TalkBackApi's hangup callback or opens the in-call screen with a ringtone. For a
 * hangup, it relays the message as a local broadcast. The receiver shares call state with other
 * code through the static TalkBackApi.mIsCalling, the static mCurCallId and NoticeManager.
 * getReceiveOn names the Android main-thread scheduler as the one to receive on.
 */
package com.talleno.call.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talleno.call.helper.NoticeManager;
import com.talleno.call.helper.SystemRingtone;
import com.talleno.call.models.MerchantCallMessage;
import com.talleno.call.views.CallNotifyBuilder;
import com.talleno.pushlib.provide.OEPushReceiver;
import com.talleno.talkback.api.TalkBackApi;
import com.torsano.lib.helper.BroadcastHelper;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 拨打电话接收push消息
 */
public class CallMessageReceiver extends OEPushReceiver {


    /**
     * Local broadcast action for call events: a hangup push is relayed under it with EXTRA_TYPE
     * set to TYPE_HANGUP and the parsed message under EXTRA_DATA.
     */
    public static final String ACTION_CALLING = "com.talleno.push.calling.local"; // 通话取消广播
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_TYPE = "calling";
    public static final int TYPE_HANGUP = 1;
    private Gson mGson = new Gson();
    /**
     * Static, so it is shared by every receiver instance; openCallPanel opens the panel only when
     * the incoming call id differs from it.
     */
    private static String mCurCallId = ""; //避免同一通话重复处理

    /**
     * Push flags handled by onReceive: 4045 is an incoming video call and 4046 its hangup; any
     * other flag is parsed and then ignored.
     */
    final static int FLAG_VIDEO_CALL = 4045;
    final static int FLAG_VIDEO_HANGUP = 4046;
    SystemRingtone mSystemRintone;

    public static CallNotifyBuilder.CallNotify callNotify;

    CallNotifyBuilder.CallNotify mCallNotify;

    @Override
    public void onReceive(Context context, int flag, JsonObject content) {
        // Parsed before the flag is checked, so content must deserialize into MerchantCallMessage
        // for every flag.
        MerchantCallMessage merchantCallMessage = mGson.fromJson(content, MerchantCallMessage.class);
        if (flag == FLAG_VIDEO_CALL) {
            Log.i("CallMessageReceiver", " flag " + FLAG_VIDEO_CALL + " content:" + content.toString() + " mIsCalling:" + TalkBackApi.mIsCalling);
            // Busy line: while a call is up, the new callId goes to the hangup callback with code
            // 2 and reason "video_calling" instead of opening a second panel; with no callback
            // registered the call is only logged.
            if(TalkBackApi.mIsCalling){
                if(TalkBackApi.getInstance(context).getNoticeServiceHangupCallBack() != null){
                    TalkBackApi.getInstance(context).getNoticeServiceHangupCallBack().notice(merchantCallMessage.getCallId(),2,"video_calling");
                }else{
                    Log.i("CallMessageReceiver", " flag " + FLAG_VIDEO_CALL + " getNoticeServiceHangupCallBack is null");
                }
            }else{
                openCallPanel(context, merchantCallMessage);
            }
        }

        // A separate if rather than else-if; the two flags are distinct constants, so at most one
        // branch runs per message.
        if (flag == FLAG_VIDEO_HANGUP) {
            Log.i("CallMessageReceiver", " flag " + FLAG_VIDEO_HANGUP + " content:" + content.toString());
            Intent intent = new Intent(ACTION_CALLING);
            intent.putExtra(EXTRA_TYPE, TYPE_HANGUP);
            intent.putExtra(EXTRA_DATA, merchantCallMessage);
            BroadcastHelper.sendBroadcast(context, intent, true);
        }


    }

    /**
     * 开启通话界面,并播放铃音
     *
     * @param context
     * @param message
     */
    private void openCallPanel(Context context, MerchantCallMessage message) {
        // The first check returns early when NoticeManager does not accept this call id; the
        // second skips a call id equal to mCurCallId.
        NoticeManager noticeManager = NoticeManager.getNoticeManager();
        if (!noticeManager.isHanldeCall(message.getCallId())) {
            return;
        }
        Log.i("CallMessageReceiver", "openCallPanel mCurCallId:" + mCurCallId + " merchantCallMessage:" + message.toString());
        if (!mCurCallId.equals(message.getCallId())) {

            //通话界面
            final Intent intent = new Intent("com.talleno.shop.merchant.talkback.InCallActivity");
            // The explicit class name pins the target activity, and setPackage keeps the intent
            // inside this app; NEW_TASK is required because context need not be an Activity.
            intent.setClassName("com.talleno.shop.merchant", "com.talleno.shop.merchant.talkback.InCallActivity");
            intent.putExtra("callId", message.getCallId());
            intent.putExtra("registAccount", message.getAco());
            intent.putExtra("callAccount", message.getVideoId());
            intent.putExtra("sipInfo", message.getSipInfo());
            intent.putExtra("sourceLogo", message.getSourceLogo());
            intent.putExtra("sourceName", message.getSourceName());
            intent.setPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The ringtone starts before the activity and is handed to NoticeManager with a null
            // notice, so the playing ringtone is still referenced after this method returns.
            SystemRingtone systemRingtone = new SystemRingtone(context);
            systemRingtone.playRingTone();
            noticeManager.setNotice(null, systemRingtone);
            context.startActivity(intent);
            // Set only after the launch; while it stays true, the next FLAG_VIDEO_CALL takes the
            // busy branch in onReceive.
            TalkBackApi.mIsCalling = true;

        }
    }

    /*
    * 通知接收到push消息
    * */
    private void notifyReceiveMsg() {

    }

    @Override
    public Scheduler getReceiveOn() {
        return AndroidSchedulers.mainThread();
    }
}
