/*
 * Shows the caller's screen for a Linphone call: it rings, waits up to 60 seconds, then carries
 * the call as audio or video. onCreate requests permissions, and their result picks video or voice
 * mode before initOutCallInfo binds the views, starts or reuses the Linphone service and builds
 * the core listener. Linphone call-state and text callbacks, the local push broadcast and button
 * clicks mostly post numbered messages to MyHandler, which makes the view and video-window
 * changes. Much of the call state sits in static volatile fields shared by the activity, the
 * listener and the handler; CallReleased and onDestroy reset part of it. A hang-up ends the core
 * call and reports it to the server over HTTP, and finishFlag keeps finish from running twice.
 */
package com.talleno.shop.merchant.talkback;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talleno.call.helper.NoticeManager;
import com.talleno.call.models.MerchantCallMessage;
import com.talleno.call.receiver.CallMessageReceiver;
import com.talleno.shop.merchant.MainActivity;
import com.talleno.shop.merchant.R;
import com.talleno.shop.merchant.reactnative.module.FetchInfoFromJS;
import com.talleno.shop.merchant.talkback.model.MerchantHangupReqeuest;
import com.talleno.shop.merchant.talkback.tools.CallUserInfo;
import com.talleno.shop.merchant.talkback.tools.TalkBackHelper;
import com.talleno.shop.merchant.talkback.tools.TalkBackPermission;
import com.talleno.shop.merchant.talkback.tools.TalkbackLog;
import com.talleno.shop.merchant.talkback.tools.ui.MaskedImage;
import com.talleno.talkback.LinphoneService;
import com.talleno.talkback.api.TalkBackApi;
import com.talleno.talkback.utils.SettingsUtils;
import com.torsano.cbase.common.imageloader.ImageLoadHelper;
import com.torsano.cbase.http.BaseResponse;
import com.torsano.cbase.http.CHttpBaseAction;
import com.torsano.lib.helper.BroadcastHelper;
import com.torsano.lib.helper.SafeHandler;
import com.torsano.lib.helper.Utils;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.IOException;

import org.linphone.CallManager;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.mediastream.video.display.GL2JNIView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class OutCallActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback  {
    /**
     * Handler message codes, together with those below, used as msg.what in MyHandler.
     * MSG_OPERATING_CAMERA also reads arg1: 1 opens and 2 closes the local camera after a button
     * click, and 3 reacts to the peer's camera text.
     */
    public static final int MSG_LOAD_VIEW_SURFACE = 1008;
    public static final int MSG_CANCEL_NOTE = 1004;
    public static final int MSG_SHOW_CAPTURE_VIEW = 1002;
    public static final int MSG_INIT_LINPHONE_INFO = 1009;
    public static final int MSG_TIME_OUT = 1005;
    public static final int MSG_TAKESHOT_DELAY = 1006;
    public static final int MSG_TAKESHOT = 1007;
    private static final int MSG_HANGUP = 1001;
    /**
     * 设置是否显示摄像头信息
     **/
    public static final int MSG_SHOW_OPEN_CAMERA_FALG = 1010;
    /**
     * 拨号中，用户忙碌中
     **/
    private static final int MSG_USER_BUSY = 1013;
    /**
     * 拨号中、用户视频看货中
     **/
    private static final int MSG_USER_VIDEO_CALLING = 1015;
    // 操作摄像头
    private static final int MSG_OPERATING_CAMERA = 1012;
    // 刷新通话时间
    private static final int MSG_REFLASH_TIME = 1011;
    // 更改通话方式为语音通话，用户关闭摄像头的时候
    private static final int MSG_CHANGE_TO_VOICE = 1014;
    private static final String TAG = "OutCallActivity";
    /**
     * Set in onCreate and cleared on the paths that end the call: permission failure, offline
     * playback, CallReleased, MSG_CANCEL_NOTE and the hang-up request callbacks.
     */
    public volatile boolean mIsInCall = false;
    /**
     * Permission mode, static so the static handler can read it. mCallAllPrmFlag is true only when
     * the whole permission request was granted; otherwise mCamerPrmFlag or mRecordPrmFlag alone
     * records whether the camera or the microphone is usable. Most video-or-voice decisions test
     * mCallAllPrmFlag || mCamerPrmFlag.
     */
    public static volatile boolean mCallAllPrmFlag = false;
    public static volatile boolean mCamerPrmFlag = false;
    public static volatile boolean mRecordPrmFlag = false;
    /**
     * Last state reported by the callState callback, assigned before any branching there.
     */
    static LinphoneCall.State curState = null;
    private static CallUserInfo mCallUserInfo; // 当前拨打的用户信息
    /**
     * Seconds of connected talk time. Each MSG_REFLASH_TIME tick adds one, and hang-up and
     * CallReleased set it back to zero.
     */
    private static volatile int mCurOutCallTime = 0;
    public static volatile boolean mStopCameraFlag = false;
    private static OutCallActivity instance = null;
    /**
     * True while the audio layout is shown. MSG_REFLASH_TIME and the busy messages use it to
     * choose which status TextView to write, and voice mode keeps the bottom controls always
     * visible.
     */
    private static volatile boolean mIsVoiceCall = false; // 标识当前界面是语音通话还是视频通话
    /**
     * Set once the peer asks for voice only, either by sending voice_call or by sending
     * camera_close when the local camera is not permitted. While set, the camera and switch
     * buttons only deselect their containers.
     */
    private static volatile boolean mIsVoiceAnswer = false;
    private static int mShopId = 0;
    private static String imgUrl = null;
    private static boolean imgUrlExist = false;
    /**
     * Auto-hide of the call controls. Touches and clicks reset the count to 5. During a video call
     * each one-second tick decrements it while it is above zero. Starting from 5, ticks one to
     * five keep the bar visible and bring the count to 0, and the sixth tick sets the flag false
     * and hides the bar.
     */
    private static volatile boolean mOutCallShowButtonFlag = true; //呼叫界面显示按钮标志
    private static volatile int mOutCallShowButtonCount = 5; //呼叫界面显示按钮计数
    /**
     * Mirrors the camera icon's selected state when the camera button is toggled; true means the
     * local camera is meant to be on.
     */
    private static boolean openCamcerFlag = true;
    /**
     * Views and the video window are static so the static handler can reach them; onDestroy clears
     * the two SurfaceViews and the window.
     */
    private static SurfaceView mCaptureView;
    private static AndroidVideoWindowImpl androidVideoWindowImpl;
    private static SurfaceView mVideoView;
    private static ViewStub vs_outcall_videoSurface;
    /**
     * remoteCameraOpenFlag tracks whether the peer's camera is on, and MSG_OPERATING_CAMERA with
     * arg1 3 flips it each time the peer sends the text a. mRemoteCameraPrmFlag drops to false
     * when the peer reports camera_close, and CallReleased and onDestroy set it back to true.
     */
    private static volatile boolean remoteCameraOpenFlag = true; // 远端摄像头是否打开
    private static volatile boolean mRemoteCameraPrmFlag = true; // 远端摄像头权限关闭的时候，默认为true
    private ImageView iv_outcall_mute;
    private LinearLayout ll_outcall_mute;
    private ImageView iv_outcall_camera;
    private LinearLayout ll_outcall_camera;
    private ImageView iv_outcall_change;
    private LinearLayout ll_outcall_change;
    private ImageView iv_outcall_speaker;
    private LinearLayout ll_outcall_speaker;
    private TextView tv_outcall_name_vedio;
    private TextView tv_outcall_status_vedio;
    private TextView tv_outcall_name_audio;
    private TextView tv_outcall_status_audio;
    private RelativeLayout rl_outcall_info_vedio;
    private RelativeLayout rl_outcall_info_audio;
    private RelativeLayout rl_outcall_bottom;
    private RelativeLayout rl_outcall_iv_jieting_hangUp;
    private MaskedImage iv_outcall_img_load_vedio;
    private MaskedImage iv_outcall_img_load_audio;
    private boolean isOnLine;
    private LinphoneCoreListenerBase mListener;
    /**
     * Becomes true only on IncomingReceived and gates the speaker, mute and camera buttons.
     * Hang-up and CallReleased reset it, and the push broadcast receiver also reads it.
     */
    private volatile boolean isAnswered = false;
    /**
     * Makes the StreamsRunning work (starting the timer and loading the surface) happen once per
     * call. MSG_REFLASH_TIME stops rescheduling itself once this is false.
     */
    private boolean isStreamRunning = false;
    private boolean isTimeOut = false;
    private boolean isHangup = false;
    private String imageUrl = null;
    /**
     * Guards finish() so CallReleased and the three hang-up request callbacks end the activity
     * only once; initOutCallInfo sets it back to false.
     */
    private boolean finishFlag = false;
    /**
     * True once the handler has switched to the audio layout because only the microphone is
     * permitted; it suppresses the low-network toast in dtmfReceived.
     */
    private boolean mIsAudioFlag = false;
    /**
     * Listens for the local calling broadcast. A hang-up push that arrives while the call is still
     * unanswered and TalkBackApi.mIsCalling is set stops the ringtone, and the message text then
     * selects the video-calling or the busy notice. Pushes that arrive after answering change
     * nothing.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.talleno.push.calling.local":
                    // A missing "calling" extra counts as TYPE_HANGUP.
                    int type = intent.getIntExtra("calling", CallMessageReceiver.TYPE_HANGUP);
                    MerchantCallMessage merchantCallMessage = (MerchantCallMessage) intent.getSerializableExtra("data");
                    if (type == CallMessageReceiver.TYPE_HANGUP) {
                        TalkbackLog.i(TAG, "cgj CallMessageReceiver TYPE_CALLED 111 merchantCallMessage:" + merchantCallMessage.toString() + " isAnswered:" +
                                isAnswered + " mIsCalling:" + TalkBackApi.mIsCalling);
                        if (!isAnswered && TalkBackApi.mIsCalling) {
                            TalkBackHelper.stopVoice();
                            LinphoneManager.getInstance().stopRinging();// 停滞铃胜

                            // Only the exact text video_calling selects the video notice; any
                            // other text, including a null message, shows busy.
                            if ("video_calling".equals(merchantCallMessage.getMsg())) {
                                mHandler.sendEmptyMessage(MSG_USER_VIDEO_CALLING);
                            } else {
                                mHandler.sendEmptyMessage(MSG_USER_BUSY);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private boolean isSpeakerEnable = false;
    private boolean isMicMuted = false;
    /**
     * Handler owned by this instance and created before onCreate runs. onDestroy removes its
     * pending hang-up and timeout messages and then sets it to null.
     */
    public Handler mHandler = new MyHandler(this);
    /**
     * Device held by the plain Camera preview that surfaceCreated opens. It is released before
     * Linphone's video window is built.
     */
    Camera mCamera = null;

    /**
     * Returns the activity set by onCreate or onResume; onPause and onStop set it back to null.
     */
    public static OutCallActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on. After setContentView the window also shows over the lock screen,
        // dismisses the keyguard and wakes the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talkback_layout_outcall);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        isAnswered = false;
        isHangup = false;
        mIsInCall = true;
        // The starting intent says whether the callee is online, and a missing extra counts as
        // online. An offline callee hears a notice and the screen finishes instead of ringing.
        isOnLine = getIntent().getBooleanExtra("isOnLine", true);
        // RxPermissions delivers the grant result to a callback that ends in initOutCallInfo or
        // finish(); the views and the Linphone listener exist only after that callback runs.
        initPermission(this);
        registeBroadcast();
    }

    /**
     * Stops the call notice and releases callNotify when it exists. Called from finish, back press
     * and onDestroy.
     */
    private void cancelNotification() {
        NoticeManager.getNoticeManager().stopNotice();
        if (CallMessageReceiver.callNotify != null) {
            CallMessageReceiver.callNotify.release();
        }
    }

    /**
     * Registers mBroadcastReceiver for the local calling action; unregisteBroadcast undoes this in
     * onDestroy.
     */
    private void registeBroadcast() {
        IntentFilter intentFilter = new IntentFilter("com.talleno.push.calling.local");
        BroadcastHelper.registerReceiver(OutCallActivity.this, mBroadcastReceiver, intentFilter, true);
    }

    private void unregisteBroadcast() {
        BroadcastHelper.unregisterReceiver(OutCallActivity.this, mBroadcastReceiver);
    }

    /**
     * Requests the talk-back permission set and chooses the call mode from the result. Full grant
     * means video with microphone, and a partial grant is checked permission by permission. On an
     * error, or a combination that is not accepted, the calling flags are cleared and the activity
     * finishes without reaching initOutCallInfo.
     */
    private void initPermission(final Context context) {
        final RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(TalkBackPermission.getTalkBackAppPermission())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) { // 授权成功
                            // 允许所有权限时
                            mCallAllPrmFlag = true;
                            mRecordPrmFlag = true;
                            mCamerPrmFlag = true;
                            mIsVoiceCall = false;
                        } else {

                            // *只要有一个权限禁止
                            // 判断是否有权限 开启相应设置
                            boolean cameraPermissionFlag = rxPermissions.isGranted(Manifest.permission.CAMERA);
                            // Each isGranted call reads the current grant, so the branches below
                            // can tell camera-only from microphone-only.
                            boolean readPhoneStatePermissionFlag = rxPermissions.isGranted(Manifest.permission.READ_PHONE_STATE);
                            boolean changeWifiStatePermissionFlag = rxPermissions.isGranted(Manifest.permission.CHANGE_WIFI_STATE);
                            boolean recodeAudioPermissionFlag = rxPermissions.isGranted(Manifest.permission.RECORD_AUDIO);
                            boolean writeExternalStoragePermissionFlag = rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            boolean wakeLockPermissionFlag = rxPermissions.isGranted(Manifest.permission.WAKE_LOCK);

                            // 底层权限：读取手机状态 改变wifi状态 和 SD卡读取和写入  唤醒CPU
                            boolean basePermissionFlag = readPhoneStatePermissionFlag
                                    | changeWifiStatePermissionFlag | writeExternalStoragePermissionFlag | wakeLockPermissionFlag;

                            // 如果基本权限 摄像头权限 存在 没有录音权限才开启视频通话
                            if (basePermissionFlag && cameraPermissionFlag && !recodeAudioPermissionFlag) {
                                // basePermissionFlag is built with bitwise OR, so it is true when
                                // any one of the four base permissions is granted. Camera without
                                // microphone keeps video mode, and microphone without camera
                                // selects voice mode. Any other mix, including camera and
                                // microphone both granted while something else is denied, ends the
                                // screen below.
                                mCallAllPrmFlag = false;
                                mCamerPrmFlag = true;
                                mRecordPrmFlag = false;
                            } else if (basePermissionFlag && !cameraPermissionFlag && recodeAudioPermissionFlag) { // 语音通话
                                mCallAllPrmFlag = false;
                                mRecordPrmFlag = true;
                                mCamerPrmFlag = false;
                                mIsVoiceCall = true;
                            } else {
                                // 引导打开相应权限
                                Toast.makeText(context, "请到权限管理中心打开相应权限", Toast.LENGTH_LONG).show();
                                // Both flags mark the line idle before the activity finishes, and
                                // return skips initOutCallInfo.
                                mIsInCall = false;
                                TalkBackApi.mIsCalling = false;
                                finish();
                                return;
                            }
                        }
                        // Reached after a full grant and after the two accepted partial grants.
                        initOutCallInfo(context);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        mIsInCall = false;
                        TalkBackApi.mIsCalling = false;
                        finish();
                    }
                });
    }

    /**
     * Reads the callee info, makes sure the Linphone service is running and ringing, binds the
     * views, picks the audio or video layout from the permission flags, creates the call-state
     * listener and arms the 60-second no-answer timeout.
     */
    private void initOutCallInfo(final Context ctx) {
        // 1. 获取数据
        mCallUserInfo = FetchInfoFromJS.getCallUserInfo();
        // Turns the numeric shop id into an int by printing the double and keeping the text before
        // the dot; for example, 123.0 prints as 123.0 and gives 123.
        mShopId = Integer.parseInt(Double.toString(mCallUserInfo.getShopId().doubleValue()).split("\\.")[0]);

        // 初始化linphone信息
        if (!TextUtils.isEmpty(TalkBackHelper.mMyVideoId)) {
            // When the service is not running yet it is started with the account, and ringing plus
            // listener registration wait for the service's doRegiste callback. The whole block is
            // skipped when mMyVideoId is empty.
            if (!Utils.isRunningService(ctx, LinphoneService.class)) { // 不存在再开启Service
                TalkbackLog.i(TAG, "initOutCallInfo startTalkBackService  111 mMyVideoId:" + TalkBackHelper.mMyVideoId);
                TalkBackApi.getInstance(ctx).setAccount(TalkBackHelper.mMyVideoId).startTalkBackService();
                TalkBackApi.getInstance(ctx).addLinphoneServiceStartCallBack(new TalkBackApi.LinphoneServiceStartCallBack() {
                    @Override
                    public void doRegiste() {
                        if (isOnLine) {
                            LinphoneManager.getInstance().startRinging();// 设置响铃;只有在线的时候才响铃
                        }

                        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                        if (lc != null) {
                            lc.addListener(mListener);
                        }
                    }
                });
            } else { // 已经启动了，直接用
                // The service is already running. Only when LinphoneService reports ready are the
                // ringtone and listener attached right away and the account saved again, with the
                // video id passed as both of its first two arguments and the configured host.
                // Exceptions here are printed and the screen carries on.
                MainActivity.startOutCallActivity(true);
                if (LinphoneService.isReady() && LinphoneManager.getInstance() != null) {
                    try {
                        if (isOnLine) {
                            LinphoneManager.getInstance().startRinging();// 设置响铃;只有在线的时候才响铃
                        }

                        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                        if (lc != null) {
                            lc.addListener(mListener);
                        }

                        // 强制刷新下linphone的账号密码
                        TalkBackApi.getInstance(ctx).saveCreatedAccount(TalkBackHelper.mMyVideoId, TalkBackHelper.mMyVideoId, SettingsUtils.getLinPhoneHost(ctx));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The capture surface's holder calls this activity's surfaceCreated and surfaceDestroyed,
        // which open and release the front camera for a local preview while ringing.
        mCaptureView = (SurfaceView) findViewById(R.id.sv_outcall_videoCaptureSurface);
        mCaptureView.getHolder().addCallback(this);
        vs_outcall_videoSurface = (ViewStub) findViewById(R.id.vs_outcall_videoSurface);
        rl_outcall_info_vedio = (RelativeLayout) findViewById(R.id.rl_outcall_info_vedio);
        rl_outcall_info_audio = (RelativeLayout) findViewById(R.id.rl_outcall_info_audio);
        rl_outcall_bottom = (RelativeLayout) findViewById(R.id.rl_outcall_bottom);
        rl_outcall_iv_jieting_hangUp = (RelativeLayout) findViewById(R.id.rl_outcall_iv_jieting_hangUp);
        rl_outcall_iv_jieting_hangUp.setOnClickListener(this);
        ll_outcall_mute = (LinearLayout) findViewById(R.id.ll_outcall_mute);
        ll_outcall_mute.setOnClickListener(this);
        ll_outcall_camera = (LinearLayout) findViewById(R.id.ll_outcall_camera);
        ll_outcall_camera.setOnClickListener(this);
        ll_outcall_speaker = (LinearLayout) findViewById(R.id.ll_outcall_speaker);
        ll_outcall_speaker.setOnClickListener(this);
        ll_outcall_change = (LinearLayout) findViewById(R.id.ll_outcall_change);
        ll_outcall_change.setOnClickListener(this);
        tv_outcall_name_vedio = (TextView) findViewById(R.id.tv_outcall_name_vedio);
        tv_outcall_status_vedio = (TextView) findViewById(R.id.tv_outcall_status_vedio);

        tv_outcall_name_audio = (TextView) findViewById(R.id.tv_outcall_name_audio);
        tv_outcall_status_audio = (TextView) findViewById(R.id.tv_outcall_status_audio);
        iv_outcall_mute = (ImageView) findViewById(R.id.iv_outcall_mute);
        iv_outcall_mute.setSelected(false);
        iv_outcall_camera = (ImageView) findViewById(R.id.iv_outcall_camera);
        // The camera icon starts selected whenever video is permitted and unselected in voice
        // mode.
        if (!mCallAllPrmFlag && !mCamerPrmFlag) {
            iv_outcall_camera.setSelected(false);
        } else {
            iv_outcall_camera.setSelected(true);
        }
        iv_outcall_change = (ImageView) findViewById(R.id.iv_outcall_change);
        iv_outcall_speaker = (ImageView) findViewById(R.id.iv_outcall_speaker);
        // The speaker icon starts selected, matching enableSpeaker(), which callState calls once
        // the call is answered.
        iv_outcall_speaker.setSelected(true);
        iv_outcall_img_load_vedio = (MaskedImage) findViewById(R.id.iv_outcall_img_load_vedio);
        iv_outcall_img_load_audio = (MaskedImage) findViewById(R.id.iv_outcall_img_load_audio);

        // 图片
        imgUrl = mCallUserInfo.getUrl();
        // A URL counts as present only when it is non-empty and is not the literal text null;
        // otherwise the default avatar is shown.
        imgUrlExist = !TextUtils.isEmpty(imgUrl) && !"null".equals(imgUrl);

        // Voice mode shows the audio header, hides the capture preview and sets mIsVoiceCall.
        // Video mode leaves the capture view visible for the local preview.
        if (!mCallAllPrmFlag && !mCamerPrmFlag) { // 不开启摄像头的时候
            rl_outcall_info_audio.setVisibility(View.VISIBLE);
            if (imgUrlExist) {
                ImageLoadHelper.loadImage(ctx, iv_outcall_img_load_audio, imgUrl);
            } else {
                iv_outcall_img_load_audio.setImageResource(R.drawable.iv_default_image_owner);
            }
            tv_outcall_name_audio.setText(mCallUserInfo.getUserName());
            mIsVoiceCall = true; // 标识当前界面是语音通话
            mCaptureView.setVisibility(View.GONE);
            rl_outcall_info_vedio.setVisibility(View.GONE);
            if (!isOnLine) { // 判断是否在线,如果不在线 播放提示“用户不在线”
                tv_outcall_status_audio.setText("用户不在线");
            }
        } else { // 正常视频拨号
            if (imgUrlExist) {
                ImageLoadHelper.loadImage(ctx, iv_outcall_img_load_vedio, imgUrl);
            } else {
                iv_outcall_img_load_vedio.setImageResource(R.drawable.iv_default_image_owner);
            }
            tv_outcall_name_vedio.setText(mCallUserInfo.getUserName());
            if (!isOnLine) { // 判断是否在线,如果不在线 播放提示“用户不在线”
                tv_outcall_status_vedio.setText("用户不在线");
            }
        }

        // Resets the finish guard and the audio-only flag for this call before the listener
        // exists.
        finishFlag = false;
        mIsAudioFlag = false;
        mStopCameraFlag = false;

        // Core listener. Each callState first records curState and then branches on whether any
        // call remains. The service paths above and onResume add it to the core, and onPause
        // removes it.
        mListener = new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, final LinphoneCall call, LinphoneCall.State state, final String message) {
                TalkbackLog.i(TAG, "LinphoneCoreListenerBase callState state:" + state.toString());
                curState = state;
                // With no calls left, only CallReleased matters. It resets the call flags, drops
                // the pending timer and hang-up messages, and asks the handler to finish unless a
                // hang-up reply has already done so; finishFlag makes sure finish runs only once.
                if (LinphoneManager.getLc().getCallsNb() == 0) { // 已经没有电话
                    if (state == LinphoneCall.State.CallReleased) {
                        isStreamRunning = false;
                        mIsAudioFlag = false;
                        mIsInCall = false;
                        isAnswered = false;
                        isTimeOut = false;
                        mStopCameraFlag = false;
                        mIsVoiceAnswer = false;
                        mRemoteCameraPrmFlag = true;

                        // 移除时间计算消息机制
                        if (mHandler.hasMessages(MSG_REFLASH_TIME)) {
                            mHandler.removeMessages(MSG_REFLASH_TIME);
                        }
                        // 移除挂电话的消息，以免重复
                        if (mHandler.hasMessages(MSG_HANGUP)) {
                            mHandler.removeMessages(MSG_HANGUP);
                        }
                        mCurOutCallTime = 0;
                        // 当前不是电话 又没有主动挂电话 取消note
                        TalkbackLog.i(TAG, "LinphoneCoreListenerBase callState CallReleased finishFlag:" + finishFlag);
                        if (!finishFlag) {
                            finishFlag = true;
                            mHandler.sendEmptyMessage(MSG_CANCEL_NOTE);
                        }
                    }
                } else {
                    // 判断接听
                    if (state == LinphoneCall.State.Error) {
                        // A call error whose message contains busy or Busy shows the busy notice,
                        // which finishes the screen after its sound.
                        if (message.contains("busy") || message.contains("Busy")) { // 占线
                            mHandler.sendEmptyMessage(MSG_USER_BUSY); // 用户忙碌中...
                        }
                    }
                    // IncomingReceived is handled as the answer: the timeout is cancelled, the
                    // video surfaces are prepared, the microphone is unmuted and the speaker
                    // turned on. The call is then accepted with video on exactly when the core has
                    // video enabled, which also sets mIsVoiceCall.
                    if (state == LinphoneCall.State.IncomingReceived) {
                        // 已接通，移除超时消息
                        if (mHandler.hasMessages(MSG_TIME_OUT)) {
                            mHandler.removeMessages(MSG_TIME_OUT);
                        }
                        isAnswered = true;
                        mHandler.sendEmptyMessage(MSG_INIT_LINPHONE_INFO);
                        toggleMicro(false); // 解决静音问题
                        enableSpeaker();
                        LinphoneCallParams params = LinphoneManager.getLc().createDefaultCallParameters();
                        if (lc.isVideoEnabled()) {
                            params.setVideoEnabled(true);
                            remoteCameraOpenFlag = true;
                            mIsVoiceCall = false;
                        } else {
                            params.setVideoEnabled(false);
                            mIsVoiceCall = true;
                        }
                        LinphoneManager.getInstance().acceptCallWithParams(call, params);
                    }
                    // On Connected the ringtone stops. A side without camera permission tells the
                    // peer by sending the text camera_close over the chat room.
                    if (state == LinphoneCall.State.Connected) {
                        LinphoneManager.getInstance().stopRinging();// 停滞铃胜
                        if (mCallAllPrmFlag || mCamerPrmFlag) {

                        } else {
                            // 发送不打开摄像头的消息
                            LinphoneChatRoom chatRoom = LinphoneManager.getChatRoom();
                            if (chatRoom != null) {
                                chatRoom.sendMessage("camera_close");
                            }
                        }
                    }
                    if (state == LinphoneCall.State.StreamsRunning) {
                        TalkbackLog.i(TAG, "LinphoneCoreListenerBase callState StreamsRunning isAnswered:" + isAnswered);
                        // StreamsRunning can be reported more than once per call. isStreamRunning
                        // lets only the first report start the one-second talk timer and load the
                        // video surface.
                        if (!isStreamRunning) {
                            isStreamRunning = true;
                            toggleMicro(false); // 解决静音问题
                            enableSpeaker();
                            TalkbackLog.i(TAG, "LinphoneCoreListenerBase callState StreamsRunning sendMessage MSG_LOAD_VIEW_SURFACE");
                            mHandler.sendEmptyMessageDelayed(MSG_REFLASH_TIME, 1000);

                            // 因为加载SurfaceView 消耗时间
                            mHandler.sendEmptyMessage(MSG_LOAD_VIEW_SURFACE);
                        }
                    }
                    // A remote update only logs whether video is enabled in the preferences; the
                    // call parameters stay unchanged.
                    if (state == LinphoneCall.State.CallUpdatedByRemote) {
                        // If the correspondent proposes video while audio call
                        boolean videoEnabled = LinphonePreferences.instance().isVideoEnabled();
                        TalkbackLog.e(TAG, "LinphoneCoreListenerBase CallUpdatedByRemote videoEnabled:" + videoEnabled);
                    }
                }
            }

            @Override
            public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
            }

            @Override
            public void textReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneAddress from, String message) {
                TalkbackLog.i(TAG, "LinphoneCoreListenerBase textReceived message:" + message);
                // Text commands from the peer: a means the peer toggled its camera and is handled
                // as MSG_OPERATING_CAMERA with arg1 3; voice_call switches to the audio layout;
                // camera_close says the peer has no camera.
                if ("a".equals(message)) { // 视频正常操作
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_OPERATING_CAMERA;
                    msg.arg1 = 3;
                    mHandler.sendMessage(msg);
                } else if ("voice_call".equals(message)) {
                    mIsVoiceAnswer = true; // 接听以后切换成语音通话
                    mHandler.sendEmptyMessage(MSG_CHANGE_TO_VOICE);
                } else if ("camera_close".equals(message)) { // 被拨号人未开启摄像头
                    // When the local camera is permitted, the local preview goes full screen in
                    // place of remote video, with the avatar shown only before answering.
                    // Otherwise the screen falls back to voice. These view changes run directly in
                    // the callback rather than through the handler.
                    mRemoteCameraPrmFlag = false;
                    TalkbackLog.i(TAG, "textReceived camera_close mCamerPrmFlag:" + mCamerPrmFlag + " mCallAllPrmFlag:" + mCallAllPrmFlag);
                    // 本地开启了摄像头的时候
                    if (mCamerPrmFlag || mCallAllPrmFlag) {
                        rl_outcall_info_vedio.setVisibility(View.VISIBLE);
                        // 如果没有呼叫成功
                        if (!isAnswered) {
                            if (imgUrlExist) {
                                ImageLoadHelper.loadImage(instance, iv_outcall_img_load_vedio, imgUrl);
                            } else {
                                iv_outcall_img_load_vedio.setImageResource(R.drawable.iv_default_image_owner);
                            }
                        } else {
                            iv_outcall_img_load_vedio.setVisibility(View.GONE);
                        }
                        rl_outcall_info_audio.setVisibility(View.GONE);
                        mCaptureView.setVisibility(View.VISIBLE);
                        TalkBackHelper.showFullScreen(mCaptureView);
                    } else {
                        mHandler.sendEmptyMessage(MSG_CHANGE_TO_VOICE);
                        mIsVoiceAnswer = true;
                    }
                }
            }

            @Override
            public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
                // The peer sends * as a DTMF digit to report a poor network. The toast is shown
                // unless the audio-only layout is active.
                if (dtmf == '*') {
                    TalkbackLog.i(TAG, "InCallFragment dtmf '*' in");
                    if (lc != null) {
                        TalkbackLog.i(TAG, "InCallFragment setVideoBps in");
                        if (!mIsAudioFlag) {
                            Toast.makeText(OutCallActivity.this, getResources().getText(R.string.talkback_low_net_quality), Toast.LENGTH_LONG).show();
                        }
                        TalkbackLog.i(TAG, "InCallFragment setVideoBps out");
                    }
                    TalkbackLog.i(TAG, "InCallFragment dtmf '*' out");
                }
            }
        };


        Log.i(TAG, "onCreate isOnLine:" + isOnLine);

        // Offline callee: any ringtone is stopped and the not-online sound plays; when it ends,
        // the calling flag is cleared and the screen finishes. The timeout below is still posted,
        // and onStop removes it when the screen stops.
        if (!isOnLine) { // 判断是否在线,如果不在线 播放提示“用户不在线”
            // 暂停铃声 ：先暂停之前的铃声
            TalkBackHelper.stopVoice();
            if (LinphoneManager.getInstance() != null) {
                LinphoneManager.getInstance().stopRinging();
            }
            mIsInCall = false;
            TalkBackHelper.playVoice(ctx, R.raw.talkback_user_not_online, new TalkBackHelper.VoicePlayEnd() {
                @Override
                public void playEnd() {
                    TalkBackApi.mIsCalling = false;
                    finish();
                }
            });
        }

        // No-answer timeout of 60 × 1000 = 60000 ms. IncomingReceived, onStop and onDestroy remove
        // it; if it fires, MSG_TIME_OUT plays the no-answer sound and then hangs up.
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 60 * 1000);
    }

    /**
     * Each finish also clears the voice-answer flag and the call notification, after the
     * framework's finish.
     */
    @Override
    public void finish() {
        super.finish();
        mIsVoiceAnswer = false;
        cancelNotification();
    }

    /**
     * Acts on the current call's parameters only when a call exists; with no call it returns
     * without doing anything.
     */
    private void setVideoEnable(boolean v) {
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        if (call != null) {
            LinphoneCallParams params = call.getCurrentParamsCopy();
            params.setVideoEnabled(v);
        }
    }

    /**
     * Layers the local preview over the remote video: the preview is placed on top and made a
     * media overlay, and the remote video is not placed on top.
     */
    private void fixZOrder(SurfaceView video, SurfaceView preview) {
        video.setZOrderOnTop(false);
        // 解决预览界面、触控
        preview.setZOrderOnTop(true);
        preview.setZOrderMediaOverlay(true); // Needed to be able to display control layout over
    }

    @Override
    public void onClick(View v) {
        // Any click restarts the 5-tick countdown that keeps the bottom controls visible.
        mOutCallShowButtonCount = 5;
        switch (v.getId()) {
            case R.id.rl_outcall_iv_jieting_hangUp: // 挂断
                hangUp();
                break;
            case R.id.ll_outcall_speaker: // 扬声器
                if (LinphoneManager.getLc() != null) {
                    // Speaker and mute toggle only after the call is answered. The icon's selected
                    // state is read as the current setting and is flipped together with the core
                    // setting.
                    if (isAnswered) {
                        boolean speackerSelected = iv_outcall_speaker.isSelected();
                        if (speackerSelected) { // 说明当前处于选中状态
                            LinphoneManager.getLc().enableSpeaker(false);
                            iv_outcall_speaker.setSelected(false);
                        } else {
                            LinphoneManager.getLc().enableSpeaker(true);
                            iv_outcall_speaker.setSelected(true);
                        }
                    }
                }
                break;
            case R.id.ll_outcall_mute: // 静音
                if (LinphoneManager.getLc() != null) {
                    if (isAnswered) { // 接通才能监听
                        boolean muteSelectedFlag = iv_outcall_mute.isSelected();
                        if (muteSelectedFlag) { // 当前是静音状态再打开
                            LinphoneManager.getLc().muteMic(false);
                            iv_outcall_mute.setSelected(false);
                        } else {
                            LinphoneManager.getLc().muteMic(true);
                            iv_outcall_mute.setSelected(true);
                        }
                    }
                }
                break;
            case R.id.ll_outcall_camera: { // 动态开启关闭摄像头
                if (LinphoneManager.getLc() != null) {
                    if (isAnswered) {
                        // Reads the icon's selected state and then flips it: selected (camera on)
                        // turns off and posts arg1 2, and unselected turns on and posts arg1 1.
                        // After a voice-only request, only the container is deselected and nothing
                        // is posted.
                        openCamcerFlag = iv_outcall_camera.isSelected();
                        TalkbackLog.i(TAG, "onClick mCallAllPrmFlag:" + mCallAllPrmFlag + " openCamcerFlag:" + openCamcerFlag + " mRecordPrmFlag:" + mRecordPrmFlag + " mIsVoiceAnswer:" + mIsVoiceAnswer);
                        if (mIsVoiceAnswer) { // 如果是语音也直接关掉摄像头
                            ll_outcall_camera.setSelected(false);
                        } else if (mCamerPrmFlag || mCallAllPrmFlag) {
                            if (openCamcerFlag) { // 可以打开摄像头
                                openCamcerFlag = false;
                                iv_outcall_camera.setSelected(false);
                            } else {
                                iv_outcall_camera.setSelected(true);
                                openCamcerFlag = true;
                            }
                            OnClickOpenCamera(openCamcerFlag);
                        }
                    }
                }
            }
            break;
            case R.id.ll_outcall_change: {  // 切换摄像头
                if (LinphoneManager.getLc() != null) {
                    TalkbackLog.i(TAG, "OutCallActivity onClick ll_outcall_change mCallAllPrmFlag:" + mCallAllPrmFlag + " mCamerPrmFlag:" + mCamerPrmFlag + " mIsVoiceAnswer:" + mIsVoiceAnswer);
                    // 没有权限就什么也不干 提供不了需要权限的功能
                    if (mIsVoiceAnswer) { // 如果是语音也直接关掉摄像头操作
                        ll_outcall_change.setSelected(false);
                    } else if (mCallAllPrmFlag || mCamerPrmFlag) {
                        // Switching cameras needs camera permission and no voice-only request from
                        // the peer.
                        changeCamera();
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    // 操作摄像头：打开或关闭
    private void OnClickOpenCamera(boolean openFlag) {
        // Local camera change for the handler: arg1 1 opens and 2 closes, while 3 is the value
        // textReceived uses for peer messages.
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_OPERATING_CAMERA; // 操作摄像头
        if (openFlag) {
            msg.arg1 = 1;
        } else {
            msg.arg1 = 2;
        }
        mHandler.sendMessage(msg);
    }


    /**
     * Moves to the next capture device and applies it to the call. With 2 cameras, device 1
     * becomes (1 + 1) % 2 = 0. With no cameras the modulo divides by zero, and the
     * ArithmeticException is caught and logged.
     */
    private void changeCamera() {
        try {
            int videoDeviceId = LinphoneManager.getLc().getVideoDevice();
            videoDeviceId = (videoDeviceId + 1) % AndroidCameraConfiguration.retrieveCameras().length;
            LinphoneManager.getLc().setVideoDevice(videoDeviceId);
            // updateCall pushes the new device into the ongoing call, and the preview window is
            // bound again afterwards.
            CallManager.getInstance().updateCall();
            if (mCaptureView != null) {
                LinphoneManager.getLc().setPreviewWindow(mCaptureView);
            }
        } catch (ArithmeticException ae) {
            TalkbackLog.e(TAG, "Cannot swtich camera : no camera");
        }
    }

    /**
     * isHangup makes any second call do nothing, so the button, the timeout sound and MSG_HANGUP
     * cannot hang up twice. The core call is ended and the timer stopped, an offline call finishes
     * right away, and then the server is told.
     */
    private void hangUp() {
        if (!isHangup) {
            isAnswered = false;
            isHangup = true;
            TalkBackHelper.stopVoice();
            LinphoneCore lc = LinphoneManager.getLc();
            if (lc != null) {
                lc.terminateCall(lc.getCurrentCall());
            }
            if (mHandler.hasMessages(MSG_REFLASH_TIME)) {
                mHandler.removeMessages(MSG_REFLASH_TIME);
            }
            mCurOutCallTime = 0;
            if (!isOnLine) { // 如果不在线，直接finish，没有播放视频
                TalkBackApi.mIsCalling = false;
                finish();
            }
            // 告知服务器当前挂断
            noticeServiceHangupCall(OutCallActivity.instance);
        }
    }

    /**
     * 告知服务器当前主动挂断
     */
    private void noticeServiceHangupCall(final Context ctx) {
        // 通知服务器挂断
        if (instance != null && TalkBackHelper.mCurCallId != null && !TextUtils.isEmpty(TalkBackHelper.mCurCallId)) {
            // The hang-up is sent only when instance is set and a call id exists. Success, failure
            // and error each finish the activity once through finishFlag, and a network error also
            // shows a toast. When the condition fails, nothing is sent and nothing finishes here.
            TalkbackLog.i(TAG, "noticeServiceHangupCall mCurCallId:" + TalkBackHelper.mCurCallId);
            // The request carries the call id, the value 1 and the reason hangup. It runs on an IO
            // thread and reports back on the main thread.
            TalkBackHelper.mTalkbackService.callShutdown(new MerchantHangupReqeuest(TalkBackHelper.mCurCallId, 1,
                    "hangup"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CHttpBaseAction<BaseResponse>(ctx) {
                                   @Override
                                   public void onSuccessedCall(BaseResponse response) {
                                       TalkbackLog.i(TAG, "noticeServiceHangupCall onSuccessedCall response:" + response.toString());
                                       if (!finishFlag) { // 挂断电话
                                           mIsInCall = false;
                                           finishFlag = true;
                                           finish();
                                       }
                                   }

                                   @Override
                                   public void onFailedCall(BaseResponse response) {
                                       if (!finishFlag) { // 挂断电话
                                           mIsInCall = false;
                                           finishFlag = true;
                                           finish();
                                       }
                                       // The base class's failure handling still runs after the
                                       // screen has been finished.
                                       super.onFailedCall(response);
                                   }
                               },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                    Utils.showMsg(ctx, "网络异常，请检查网络！");
                                    TalkbackLog.e(TAG, "noticeServiceHangupCall error 222 return");
                                    if (!finishFlag) { // 挂断电话
                                        mIsInCall = false;
                                        finishFlag = true;
                                        finish();
                                    }
                                }
                            });
        } else {
            TalkbackLog.e(TAG, "noticeServiceHangupCall error 111 return");
        }
    }


    /**
     * Creates the video window once and keeps it in the static field; later calls return the same
     * object until onDestroy releases it. Its callbacks attach the rendering and preview surfaces
     * to the core as they are created, and detach them when they are destroyed.
     */
    private AndroidVideoWindowImpl getVideoWindowImpl() {
        if (androidVideoWindowImpl != null) {
            return androidVideoWindowImpl;
        }
        TalkbackLog.i(TAG, "getVideoWindowImpl in");
        androidVideoWindowImpl = new AndroidVideoWindowImpl(
                mVideoView, mCaptureView, new AndroidVideoWindowImpl.VideoWindowListener() {
            @Override
            public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw,
                                                     SurfaceView surface) {
                // The window may pass back a different surface, so the field is updated and later
                // onResume, onPause and handler calls act on that surface.
                LinphoneManager.getLc().setVideoWindow(vw);
                mVideoView = surface;
            }

            @Override
            public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                LinphoneCore lc = LinphoneManager.getLc();
                if (lc != null) {
                    lc.setVideoWindow(null);
                }
            }

            @Override
            public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                mCaptureView = surface;
                LinphoneManager.getLc().setPreviewWindow(mCaptureView);
            }

            @Override
            public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                // Remove references kept in jni code
                LinphoneManager.getLc().setPreviewWindow(null);
            }
        });
        TalkbackLog.i(TAG, "getVideoWindowImpl out");
        return androidVideoWindowImpl;
    }

    /**
     * Builds a folder under external storage per room, e.g. roomno "101" gives
     * <storage>/torsano/talkback/101. The path is returned even when mkdirs fails.
     */
    public static String getUploadImageDir(String roomno) {
        String cropedImageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/torsano/talkback/" + roomno;
        File dir = new File(cropedImageDir);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return cropedImageDir;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch anywhere on the screen restarts the auto-hide countdown before normal
        // dispatch.
        mOutCallShowButtonCount = 5;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 设置静音
     *
     * @param muteFlag 是否静音
     */
    private void toggleMicro(boolean muteFlag) {
        // Called from callState on IncomingReceived and on the first StreamsRunning with false, so
        // the call starts unmuted.
        LinphoneManager.getLc().muteMic(muteFlag);
    }

    /**
     * Turns the speaker on.
     */
    private void enableSpeaker() {
        // Paired with toggleMicro(false) in callState; the speaker icon starts selected to match.
        LinphoneManager.getLc().enableSpeaker(true);
    }

    @Override
    public void onResume() {
        TalkbackLog.i(TAG, "OutCallActivity onResume in");
        // Restores the reference that onPause and onStop clear.
        instance = this;
        super.onResume();
        // Reattaches what onPause detached: the core listener, GL rendering and the video window.
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null && mListener != null) {
            lc.addListener(mListener);
        }
        if (mVideoView != null) {
            ((GLSurfaceView) mVideoView).onResume();
        }
        // Synchronizing on the window object keeps this set from overlapping the handler's sets on
        // the same object.
        if (androidVideoWindowImpl != null) {
            synchronized (androidVideoWindowImpl) {
                LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
            }
        }
        TalkbackLog.i(TAG, "OutCallActivity onResume out");
    }

    @Override
    public void onPause() {
        TalkbackLog.i(TAG, "OutCallActivity onPause in");
        // Detaches in the reverse order of onResume: listener, video window, then GL rendering.
        // instance is cleared, so getInstance returns null while the screen is paused.
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.removeListener(mListener);
        }
        if (androidVideoWindowImpl != null) {
            synchronized (androidVideoWindowImpl) {
                LinphoneManager.getLc().setVideoWindow(null);
            }
        }
        if (mVideoView != null) {
            ((GLSurfaceView) mVideoView).onPause();
        }
        instance = null;
        TalkbackLog.i(TAG, "OutCallActivity onPause out");
        super.onPause();
    }

    @Override
    public void onStop() {
        // 停止时移除挂断、拍照和超时消息
        if (mHandler.hasMessages(MSG_HANGUP)) {
            mHandler.removeMessages(MSG_HANGUP);
        }
        // The ringtone is stopped here as well as in callState, so it does not keep playing once
        // the screen is no longer visible.
        mHandler.removeMessages(MSG_TAKESHOT_DELAY);
        mHandler.removeMessages(MSG_TAKESHOT);
        mHandler.removeMessages(MSG_TIME_OUT); // 移除超时无应答的消息
        if (LinphoneManager.getInstance() != null) {
            LinphoneManager.getInstance().stopRinging();// 停滞铃胜
        }
        instance = null;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 移除通知
        cancelNotification();
    }

    @Override
    public void onDestroy() {
        // Teardown releases the views and the video window, then removes pending hang-up and
        // timeout messages before the handler is set to null. After that it resets the
        // notification, the receiver, the calling flag and the remote-camera state, and stops the
        // Linphone service without logging out if it is running.
        mCaptureView = null;
        if (mVideoView != null) {
            mVideoView.setOnTouchListener(null);
            mVideoView = null;
        }

        if (androidVideoWindowImpl != null) {
            androidVideoWindowImpl.release();
            androidVideoWindowImpl = null;
        }
        // 移除挂电话的消息，以免重复
        if (mHandler != null && mHandler.hasMessages(MSG_HANGUP)) {
            mHandler.removeMessages(MSG_HANGUP);
        }
        if (mHandler.hasMessages(MSG_TIME_OUT)) {
            mHandler.removeMessages(MSG_TIME_OUT);
        }
        isStreamRunning = false;
        // Set to null only after its pending messages were removed above.
        mHandler = null;
        cancelNotification();
        unregisteBroadcast();
        TalkBackApi.mIsCalling = false; // 设置当前拨号是空闲状态
        mRemoteCameraPrmFlag = true;
        mIsVoiceAnswer = false;
        if (Utils.isRunningService(OutCallActivity.this, LinphoneService.class)) {
            TalkBackApi.getInstance(OutCallActivity.this).stopTalkBackServiceNoNeedLogout();
        }
        super.onDestroy();
    }

    /**
     * Posts an auto-cancelling notification with no sound or vibration. 100000 serves as both the
     * PendingIntent request code and the notification id, so a new note replaces the previous one.
     */
    private void note(Context context, String titleStr, String contentStr) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(this)
                .setContentIntent(pendingIntent)
                .setContentText(contentStr)
                .setContentTitle(titleStr)
                .setSmallIcon(R.drawable.ic_oe_app)
                .setWhen(System.currentTimeMillis())
                .getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.sound = null;
        notification.vibrate = null;
        manager.notify(100000, notification);
    }

    /**
     * Makes the handler-driven UI changes for the call. Static state is read directly, and
     * instance fields and methods are reached through getObj().
     */
    public static class MyHandler extends SafeHandler<OutCallActivity> {

        public MyHandler(OutCallActivity objs) {
            super(objs);
        }

        @Override
        public void handlerMessageAction(Message msg) {
            switch (msg.what) {
                case MSG_HANGUP: { // 挂断
                    // Calls hangUp, whose isHangup guard makes repeated messages harmless.
                    getObj().hangUp();
                }
                break;
                case MSG_SHOW_CAPTURE_VIEW: // 显示本地预览
                    mCaptureView.setVisibility(View.VISIBLE);
                    break;
                case MSG_INIT_LINPHONE_INFO: // 设置界面信息
                    TalkbackLog.i(TAG, "MSG_INIT_LINPHONE_INFO in");
                    // 在video已经初始化以后开启
                    LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                    if (lc != null) {
                        // The plain preview camera is released before the GL video view is
                        // inflated from its ViewStub, so Linphone's capture can open the device.
                        getObj().releaseCamera();
                        TalkbackLog.i(TAG, "MSG_INIT_LINPHONE_INFO 1111");
                        mVideoView = (GL2JNIView) vs_outcall_videoSurface.inflate().findViewById(R.id.video_suface_GV);
                        // The local preview shrinks to a small window stacked above the
                        // full-screen remote view, and the cached video window is bound to the
                        // core.
                        TalkBackHelper.showSmallVedio(getObj(), mCaptureView);
                        mCaptureView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                        getObj().fixZOrder(mVideoView, mCaptureView);

                        TalkbackLog.i(TAG, "onResume 111 ");
                        androidVideoWindowImpl = getObj().getVideoWindowImpl();
                        if (androidVideoWindowImpl != null) {
                            synchronized (androidVideoWindowImpl) {
                                TalkbackLog.i(TAG, "onResume 222 ");
                                lc.setVideoWindow(androidVideoWindowImpl);
                            }
                        }
                        TalkbackLog.i(TAG, "onResume 333 ");

                        // 如果打开摄像头 并且不是静音通话
                        if (mCallAllPrmFlag || mCamerPrmFlag) {
                            // With camera permission the remote video is shown. With only the
                            // microphone, both surfaces hide, the audio header shows and
                            // mIsAudioFlag is set. With neither flag nothing changes.
                            mVideoView.setVisibility(View.VISIBLE);
                        } else {
                            if (mRecordPrmFlag) {
                                mVideoView.setVisibility(View.GONE);
                                mCaptureView.setVisibility(View.GONE);
                                getObj().rl_outcall_info_vedio.setVisibility(View.GONE);
                                getObj().rl_outcall_info_audio.setVisibility(View.VISIBLE);
                                getObj().mIsAudioFlag = true;
                            }
                        }
                    } else {
                        TalkbackLog.e(TAG, "MSG_INIT_LINPHONE_INFO lc is null");
                    }
                    break;
                case MSG_TIME_OUT:
                    // 超时无应答以后自动挂断
                    TalkBackApi.mIsCalling = false;
                    // No answer: the calling flag clears at once and the video status reads no
                    // answer. After the sound ends, hangUp ends the call and notifies the server.
                    getObj().isTimeOut = true;
                    getObj().tv_outcall_status_vedio.setText("用户无应答");
                    TalkBackHelper.stopVoice();
                    LinphoneManager.getInstance().stopRinging();// 停滞铃胜
                    TalkBackHelper.playVoice(getObj(), R.raw.talkback_user_not_answer, new TalkBackHelper.VoicePlayEnd() {
                        @Override
                        public void playEnd() {
                            getObj().hangUp();
                        }
                    });
                    break;
                // One-second tick while streams run: it adds to the talk time, writes it to the
                // video or audio status, updates the control countdown and schedules itself again.
                // The chain stops once isStreamRunning is false.
                case MSG_REFLASH_TIME: // 1s刷新一次时间
                    if (getObj().isStreamRunning) {
                        mCurOutCallTime++;
                        if (!mIsVoiceCall) { // 视频通话
                            TalkBackHelper.refreshTime(mCurOutCallTime, getObj().tv_outcall_status_vedio);
                        } else { // 语音通话
                            TalkBackHelper.refreshTime(mCurOutCallTime, getObj().tv_outcall_status_audio);
                        }
                        if (mOutCallShowButtonCount > 0) {
                            mOutCallShowButtonFlag = true;
                            mOutCallShowButtonCount--;
                        } else {
                            mOutCallShowButtonFlag = false;
                        }
                        // Voice calls always show the controls. Video calls show them, with the
                        // info bar but without the avatar, while the countdown lasts, and then
                        // hide both.
                        if (mIsVoiceCall || mOutCallShowButtonFlag) { // 如果是视频该过程中隐藏正常显示不用隐藏
                            getObj().rl_outcall_bottom.setVisibility(View.VISIBLE);
                            if (!mIsVoiceCall) {
                                getObj().rl_outcall_info_vedio.setVisibility(View.VISIBLE);
                                getObj().iv_outcall_img_load_vedio.setVisibility(View.GONE);
                            }
                        } else {
                            getObj().rl_outcall_bottom.setVisibility(View.GONE);
                            getObj().rl_outcall_info_vedio.setVisibility(View.GONE);
                        }
                        getObj().mHandler.sendEmptyMessageDelayed(MSG_REFLASH_TIME, 1000);
                    }
                    break;
                // Runs once per call, after the first StreamsRunning. With camera permission both
                // surfaces show. Otherwise, if the peer's camera is on, the remote video is shown
                // with the info bar, the GL view resumed and the window bound again.
                case MSG_LOAD_VIEW_SURFACE: // 加载远程连接SurfaceView
                    TalkbackLog.i(TAG, "MSG_LOAD_VIEW_SURFACE in");
                    // 在视频成功连接 才加载控件
                    if (mCallAllPrmFlag || mCamerPrmFlag) {
                        mCaptureView.setVisibility(View.VISIBLE);
                        mVideoView.setVisibility(View.VISIBLE);
                    } else {
                        TalkbackLog.i(TAG, "MSG_LOAD_VIEW_SURFACE remoteCameraOpenFlag:" + remoteCameraOpenFlag);
                        if (remoteCameraOpenFlag) { // 本地没有摄像头权限但远端摄像头打开
                            mCaptureView.setVisibility(View.GONE);
                            getObj().rl_outcall_info_vedio.setVisibility(View.VISIBLE);
                            if (!getObj().isAnswered) {
                                if (imgUrlExist) {
                                    ImageLoadHelper.loadImage(getObj(), getObj().iv_outcall_img_load_vedio, imgUrl);
                                } else {
                                    getObj().iv_outcall_img_load_vedio.setImageResource(R.drawable.iv_default_image_owner);
                                }
                            } else {
                                getObj().iv_outcall_img_load_vedio.setVisibility(View.GONE);
                            }
                            getObj().rl_outcall_info_audio.setVisibility(View.GONE);
                            getObj().tv_outcall_name_vedio.setText(mCallUserInfo.getUserName());
                            mVideoView.setVisibility(View.VISIBLE);
                            if (mVideoView != null) {
                                ((GLSurfaceView) mVideoView).onResume();
                            }
                            if (androidVideoWindowImpl != null) {
                                synchronized (androidVideoWindowImpl) {
                                    LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
                                }
                            }
                        }
                    }
                    TalkbackLog.i(TAG, "MSG_LOAD_VIEW_SURFACE out");
                    break;
                // Posted by CallReleased when no hang-up reply has finished the screen; it clears
                // both calling flags and finishes.
                case MSG_CANCEL_NOTE:
                    // 当前不是电话了
                    TalkbackLog.i(TAG, "MSG_CANCEL_NOTE");
                    TalkBackApi.mIsCalling = false;
                    getObj().mIsInCall = false;
                    getObj().finish();
                    break;
                case MSG_OPERATING_CAMERA: {  // 操作摄像头开关
                    TalkbackLog.i(TAG, "MSG_OPERATING_CAMERA arg1:" + msg.arg1 + " remoteCameraOpenFlag:" + remoteCameraOpenFlag + " localCameraFlag:" +
                            getObj().iv_outcall_camera.isSelected() + " mRemoteCameraPrmFlag:" + mRemoteCameraPrmFlag);
                    // arg1 1, local camera on, clears mIsVoiceCall. If the peer has no camera, the
                    // local preview goes full screen with the info bar. Otherwise, if the peer's
                    // camera is on, the preview is bound again and shown small; if it is off, the
                    // preview goes full screen and video is turned back on for the call after 1
                    // and 3 seconds. Every path ends by sending a to the peer.
                    if (msg.arg1 == 1) { // 打开
                        mIsVoiceCall = false; // 自动切换成为视频通话
                        if (!mRemoteCameraPrmFlag) { // 接电话人没有开启摄像头
                            getObj().rl_outcall_info_vedio.setVisibility(View.VISIBLE);
                            // 如果没有呼叫成功
                            if (!getObj().isAnswered) {
                                if (imgUrlExist) {
                                    ImageLoadHelper.loadImage(getObj(), getObj().iv_outcall_img_load_vedio, imgUrl);
                                } else {
                                    getObj().iv_outcall_img_load_vedio.setImageResource(R.drawable.iv_default_image_owner);
                                }
                            } else {
                                getObj().iv_outcall_img_load_vedio.setVisibility(View.GONE);
                            }
                            getObj().rl_outcall_info_audio.setVisibility(View.GONE);
                            mCaptureView.setVisibility(View.VISIBLE);
                            TalkBackHelper.showFullScreen(mCaptureView);

                            // 通知EasyTalk
                            LinphoneChatRoom chatRoom = LinphoneManager.getChatRoom();
                            if (chatRoom != null) {
                                chatRoom.sendMessage("a");
                            }
                        } else {
                            if (remoteCameraOpenFlag) { // 当前摄像头已被远端打开
                                if (androidVideoWindowImpl != null) {
                                    synchronized (androidVideoWindowImpl) {
                                        LinphoneManager.getLc().setPreviewWindow(mCaptureView);
                                    }
                                }
                                mCaptureView.setVisibility(View.VISIBLE);
                                TalkBackHelper.showSmallVedio(getObj(), mCaptureView);
                            } else { // 远端已关闭摄像头
                                getObj().rl_outcall_info_vedio.setVisibility(View.VISIBLE);
                                // 如果没有呼叫成功
                                if (!getObj().isAnswered) {
                                    if (imgUrlExist) {
                                        ImageLoadHelper.loadImage(getObj(), getObj().iv_outcall_img_load_vedio, imgUrl);
                                    } else {
                                        getObj().iv_outcall_img_load_vedio.setImageResource(R.drawable.iv_default_image_owner);
                                    }
                                } else {
                                    getObj().iv_outcall_img_load_vedio.setVisibility(View.GONE);
                                }

                                getObj().rl_outcall_info_audio.setVisibility(View.GONE);
                                mCaptureView.setVisibility(View.VISIBLE);
                                TalkBackHelper.showFullScreen(mCaptureView);

                                // 更新通话参数
                                getObj().mHandler.postDelayed(new Runnable() {
                                    // Turns video on for the current call if it is still off, then
                                    // sets speaker and mute again from the icons' selected states.
                                    @Override
                                    public void run() {
                                        if (LinphoneManager.getLc() != null) {
                                            LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                                            if (call != null) {

                                                LinphoneCallParams params = call.getCurrentParamsCopy();
                                                if (!params.getVideoEnabled()) {
                                                    params.setVideoEnabled(true);
                                                    LinphoneManager.getLc().updateCall(call, params);
                                                    // set speaker
                                                    if (getObj().iv_outcall_speaker.isSelected()) {
                                                        LinphoneManager.getLc().enableSpeaker(true);
                                                    } else {
                                                        LinphoneManager.getLc().enableSpeaker(false);
                                                    }
                                                    // 是否静音
                                                    if (getObj().iv_outcall_mute.isSelected()) {
                                                        LinphoneManager.getLc().muteMic(true);
                                                    } else {
                                                        LinphoneManager.getLc().muteMic(false);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }, 1000);


                                // The same update tried again 3 seconds after the click; the
                                // getVideoEnabled check makes it do nothing if the first attempt
                                // already turned video on.
                                getObj().mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (LinphoneManager.getLc() != null) {
                                            LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                                            if (call != null) {

                                                LinphoneCallParams params = call.getCurrentParamsCopy();
                                                if (!params.getVideoEnabled()) {
                                                    params.setVideoEnabled(true);
                                                    LinphoneManager.getLc().updateCall(call, params);
                                                    // set speaker
                                                    if (getObj().iv_outcall_speaker.isSelected()) {
                                                        LinphoneManager.getLc().enableSpeaker(true);
                                                    } else {
                                                        LinphoneManager.getLc().enableSpeaker(false);
                                                    }
                                                    // 是否静音
                                                    if (getObj().iv_outcall_mute.isSelected()) {
                                                        LinphoneManager.getLc().muteMic(true);
                                                    } else {
                                                        LinphoneManager.getLc().muteMic(false);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }, 3000);

                            }
                            // 通知EasyTalk
                            LinphoneChatRoom chatRoom = LinphoneManager.getChatRoom();
                            if (chatRoom != null) {
                                chatRoom.sendMessage("a");
                            }
                        }
                    } else if (msg.arg1 == 2) { // 关闭摄像头
                        // arg1 2, local camera off. When the peer has no camera the call becomes
                        // voice: the remote window is detached, GL rendering paused and the audio
                        // header shown.
                        if (!mRemoteCameraPrmFlag) { // 消息接收端没有权限
                            // 切换到语音通话
                            mIsVoiceCall = true;
                            // 语音通话的时候隐藏；不要隐藏CaptureView 保持同一效果
                            if (androidVideoWindowImpl != null) {
                                synchronized (androidVideoWindowImpl) {
                                    LinphoneManager.getLc().setVideoWindow(null);
                                }
                            }
                            if (mVideoView != null) {
                                // Pause GLSurfaceView rendering when video is not shown
                                ((GLSurfaceView) mVideoView).onPause();
                            }
                            getObj().rl_outcall_info_audio.setVisibility(View.VISIBLE);
                            getObj().tv_outcall_name_audio.setText(mCallUserInfo.getUserName());
                            if (imgUrlExist) {
                                ImageLoadHelper.loadImage(getObj(), getObj().iv_outcall_img_load_audio, imgUrl);
                            } else {
                                getObj().iv_outcall_img_load_audio.setImageResource(R.drawable.iv_default_image_owner);
                            }
                            mVideoView.setVisibility(View.INVISIBLE);
                            mCaptureView.setVisibility(View.GONE);
                            getObj().rl_outcall_info_vedio.setVisibility(View.GONE);
                            // 通知EasyTalk
                            LinphoneChatRoom chatRoom = LinphoneManager.getChatRoom();
                            if (chatRoom != null) {
                                chatRoom.sendMessage("a");
                            }
                        } else {
                            // If the peer's camera is on, only the local preview is detached and
                            // hidden, so the peer's video keeps showing. If the peer's camera is
                            // off as well, the screen switches to voice and video is turned off
                            // for the call after 1 and 3 seconds.
                            if (remoteCameraOpenFlag) { // 当前摄像头已被远端打开
                                // 将本地摄像头暂停
                                if (androidVideoWindowImpl != null) {
                                    synchronized (androidVideoWindowImpl) {
                                        LinphoneManager.getLc().setPreviewWindow(null);
                                    }
                                }
                                mCaptureView.setVisibility(View.INVISIBLE);
                            } else { // 本地关闭摄像头，远端已关闭
                                // 语音通话
                                mIsVoiceCall = true;
                                // 语音通话的时候隐藏；不要隐藏CaptureView 保持同一效果
                                if (androidVideoWindowImpl != null) {
                                    synchronized (androidVideoWindowImpl) {
                                        LinphoneManager.getLc().setVideoWindow(null);
                                    }
                                }
                                if (mVideoView != null) {
                                    // Pause GLSurfaceView rendering when video is not shown
                                    ((GLSurfaceView) mVideoView).onPause();
                                }
                                getObj().rl_outcall_info_audio.setVisibility(View.VISIBLE);
                                getObj().tv_outcall_name_audio.setText(mCallUserInfo.getUserName());
                                if (imgUrlExist) {
                                    ImageLoadHelper.loadImage(getObj(), getObj().iv_outcall_img_load_audio, imgUrl);
                                } else {
                                    getObj().iv_outcall_img_load_audio.setImageResource(R.drawable.iv_default_image_owner);
                                }
                                mVideoView.setVisibility(View.INVISIBLE);
                                mCaptureView.setVisibility(View.GONE);
                                getObj().rl_outcall_info_vedio.setVisibility(View.GONE);
                                // 关闭摄像头
                                getObj().mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (LinphoneManager.getLc() != null) {
                                            LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                                            if (call != null) {
                                                LinphoneCallParams params = call.getCurrentParamsCopy();

                                                // Updates the call only while video is still
                                                // enabled, then sets speaker and mute again from the
                                                // icons' selected states.
                                                if (params.getVideoEnabled()) {
                                                    params.setVideoEnabled(false);
                                                    LinphoneManager.getLc().updateCall(call, params);
                                                    // set speaker
                                                    if (getObj().iv_outcall_speaker.isSelected()) {
                                                        LinphoneManager.getLc().enableSpeaker(true);
                                                    } else {
                                                        LinphoneManager.getLc().enableSpeaker(false);
                                                    }
                                                    // 是否静音
                                                    if (getObj().iv_outcall_mute.isSelected()) {
                                                        LinphoneManager.getLc().muteMic(true);
                                                    } else {
                                                        LinphoneManager.getLc().muteMic(false);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }, 1000);


                                // Second try of the same call update, 3 seconds after the click,
                                // skipped if video is already off.
                                getObj().mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (LinphoneManager.getLc() != null) {
                                            LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                                            if (call != null) {
                                                LinphoneCallParams params = call.getCurrentParamsCopy();
                                                if (params.getVideoEnabled()) {
                                                    params.setVideoEnabled(false);
                                                    LinphoneManager.getLc().updateCall(call, params);
                                                    // set speaker
                                                    if (getObj().iv_outcall_speaker.isSelected()) {
                                                        LinphoneManager.getLc().enableSpeaker(true);
                                                    } else {
                                                        LinphoneManager.getLc().enableSpeaker(false);
                                                    }
                                                    // 是否静音
                                                    if (getObj().iv_outcall_mute.isSelected()) {
                                                        LinphoneManager.getLc().muteMic(true);
                                                    } else {
                                                        LinphoneManager.getLc().muteMic(false);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }, 3000);

                            }
                            // 通知EasyTalk
                            LinphoneChatRoom chatRoom = LinphoneManager.getChatRoom();
                            if (chatRoom != null) {
                                chatRoom.sendMessage("a");
                            }
                        }
                    } else if (msg.arg1 == 3) { // 接受到消息操纵摄像头
                        // arg1 3 comes from the peer's a, and these branches use
                        // remoteCameraOpenFlag before the toggle at the end. Peer camera was on
                        // and local on: local preview full screen and remote video paused. Peer on
                        // and local off: voice layout. Peer camera was off: remote video resumes,
                        // with a small local preview when the local camera is on.
                        if (remoteCameraOpenFlag) { // 远端此前打开摄像头
                            if (getObj().iv_outcall_camera.isSelected()) { // 本地主动打开过摄像头
                                TalkBackHelper.showFullScreen(mCaptureView);
                                // 暂停远端视频显示
                                if (androidVideoWindowImpl != null) {
                                    synchronized (androidVideoWindowImpl) {
                                        LinphoneManager.getLc().setVideoWindow(null);
                                    }
                                }
                                if (mVideoView != null) {
                                    // Pause GLSurfaceView rendering when video is not shown
                                    ((GLSurfaceView) mVideoView).onPause();
                                }
                                mVideoView.setVisibility(View.INVISIBLE);
                            } else { // 主动已关闭摄像头
                                // 暂停远端视频显示
                                if (androidVideoWindowImpl != null) {
                                    synchronized (androidVideoWindowImpl) {
                                        LinphoneManager.getLc().setVideoWindow(null);
                                    }
                                }
                                if (mVideoView != null) {
                                    // Pause GLSurfaceView rendering when video is not shown
                                    ((GLSurfaceView) mVideoView).onPause();
                                }
                                getObj().rl_outcall_info_audio.setVisibility(View.VISIBLE);
                                if (imgUrlExist) {
                                    ImageLoadHelper.loadImage(getObj(), getObj().iv_outcall_img_load_audio, imgUrl);
                                } else {
                                    getObj().iv_outcall_img_load_audio.setImageResource(R.drawable.iv_default_image_owner);
                                }
                                getObj().tv_outcall_name_audio.setText(mCallUserInfo.getUserName());
                                mIsVoiceCall = true;
                                mVideoView.setVisibility(View.INVISIBLE);
                                mCaptureView.setVisibility(View.GONE);
                                getObj().rl_outcall_info_vedio.setVisibility(View.GONE);
                            }
                        } else {// 远端此前关闭摄像头
                            mIsVoiceCall = false; // 自动切换成为视频通话
                            if (getObj().iv_outcall_camera.isSelected()) { // 本地主动打开过摄像头
                                TalkBackHelper.showSmallVedio(getObj(), mCaptureView);
                                mCaptureView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                                getObj().fixZOrder(mVideoView, mCaptureView);
                                mVideoView.setVisibility(View.VISIBLE);
                                if (mVideoView != null) {
                                    ((GLSurfaceView) mVideoView).onResume();
                                }
                                // 重新设置预览
                                if (androidVideoWindowImpl != null) {
                                    synchronized (androidVideoWindowImpl) {
                                        LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
                                    }
                                }
                            } else { // 主动已关闭摄像头
                                getObj().rl_outcall_info_vedio.setVisibility(View.VISIBLE);
                                // 如果没有呼叫成功
                                if (!getObj().isAnswered) {
                                    if (imgUrlExist) {
                                        ImageLoadHelper.loadImage(getObj(), getObj().iv_outcall_img_load_vedio, imgUrl);
                                    } else {
                                        getObj().iv_outcall_img_load_vedio.setImageResource(R.drawable.iv_default_image_owner);
                                    }
                                } else {
                                    getObj().iv_outcall_img_load_vedio.setVisibility(View.GONE);
                                }
                                getObj().rl_outcall_info_audio.setVisibility(View.GONE);
                                mVideoView.setVisibility(View.VISIBLE);
                                if (mVideoView != null) {
                                    ((GLSurfaceView) mVideoView).onResume();
                                }
                                if (androidVideoWindowImpl != null) {
                                    synchronized (androidVideoWindowImpl) {
                                        LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
                                    }
                                }
                            }
                        }
                        // The flag flips after the layout change, and the toast names the new peer
                        // state; for example, true becomes false and shows the other-closed-camera
                        // text.
                        if (remoteCameraOpenFlag) {
                            Toast.makeText(getObj(), getObj().getResources().getText(R.string.talkback_other_close_camera), Toast.LENGTH_LONG).show();
                            remoteCameraOpenFlag = false;
                        } else {
                            Toast.makeText(getObj(), getObj().getResources().getText(R.string.talkback_other_open_camera), Toast.LENGTH_LONG).show();
                            remoteCameraOpenFlag = true;
                        }
                    }

                }
                break;
                // Switches to the audio layout without changing the call's media: the remote
                // window is detached, GL rendering paused, the audio header filled in and both
                // surfaces hidden.
                case MSG_CHANGE_TO_VOICE: {
                    // 语音通话的时候隐藏；不要隐藏CaptureView 保持同一效果
                    if (androidVideoWindowImpl != null) {
                        synchronized (androidVideoWindowImpl) {
                            LinphoneManager.getLc().setVideoWindow(null);
                        }
                    }
                    if (mVideoView != null) {
                        // Pause GLSurfaceView rendering when video is not shown
                        ((GLSurfaceView) mVideoView).onPause();
                    }
                    getObj().rl_outcall_info_audio.setVisibility(View.VISIBLE);
                    if (imgUrlExist) {
                        ImageLoadHelper.loadImage(getObj(), getObj().iv_outcall_img_load_audio, imgUrl);
                    } else {
                        getObj().iv_outcall_img_load_audio.setImageResource(R.drawable.iv_default_image_owner);
                    }
                    getObj().tv_outcall_name_audio.setText(mCallUserInfo.getUserName());
                    mIsVoiceCall = true;
                    mVideoView.setVisibility(View.INVISIBLE);
                    mCaptureView.setVisibility(View.GONE);
                    getObj().rl_outcall_info_vedio.setVisibility(View.GONE);
                }
                break;
                // The busy and video-calling notices write to whichever status view is current and
                // finish after their sound; onDestroy then clears the calling flag.
                case MSG_USER_BUSY: // 用户忙碌中
                    if (!mIsVoiceCall) { // 视频通话
                        getObj().tv_outcall_status_vedio.setText("用户忙碌中...");
                    } else { // 语音通话
                        getObj().tv_outcall_status_audio.setText("用户忙碌中...");
                    }
                    TalkBackHelper.playVoice(getObj(), R.raw.talkback_user_busy, new TalkBackHelper.VoicePlayEnd() {
                        @Override
                        public void playEnd() {
                            getObj().finish();
                        }
                    });
                    break;
                case MSG_USER_VIDEO_CALLING: // 用户视频看货中
                    if (!mIsVoiceCall) { // 视频通话
                        getObj().tv_outcall_status_vedio.setText("用户视频看货中...");
                    } else { // 语音通话
                        getObj().tv_outcall_status_audio.setText("用户视频看货中...");
                    }
                    TalkBackHelper.playVoice(getObj(), R.raw.talkback_user_vedioing, new TalkBackHelper.VoicePlayEnd() {
                        @Override
                        public void playEnd() {
                            getObj().finish();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 通知摄像头状态
     */
    public void ShowNetUnstableHint(int openFalg)
    {
        // Posts the given value as arg1 under MSG_SHOW_OPEN_CAMERA_FALG.
        Message msg = mHandler.obtainMessage();
        msg.arg1 = openFalg;
        msg.what = MSG_SHOW_OPEN_CAMERA_FALG;
        mHandler.sendMessage(msg);
    }

    /**
     * Opens the given device and, when there is a surface, rotates the display by 90 degrees and
     * starts the preview. If opening fails, the exception is logged and mCamera keeps its previous
     * value.
     */
    private void openCamera(int cameraId, SurfaceHolder mHolder) {
        TalkbackLog.d(TAG, "openCamera() enter.");
        try {
            //根据所传的cameraId来打开指定的摄像头。0后置，1前置。2USB摄像头
            mCamera = Camera.open(cameraId);
            if (mCamera != null && mHolder != null) {
                // 设置摄像头显示的方向
                mCamera.setDisplayOrientation(90);
                startPreview(mCamera, mHolder);
            }
        } catch (Exception e) {
            TalkbackLog.e(TAG, "openCamera() open camera failed.");
        }
    }

    private void startPreview(Camera camera, SurfaceHolder holder) {
        TalkbackLog.d(TAG, "startPreview() enter.");
        // Binds the preview to the surface before starting it. If binding throws an IOException,
        // it is logged and the preview does not start.
        try {
            // 把获取的SurfaceHolder和摄像头关联，把内容拍摄并显示在Surface
            camera.setPreviewDisplay(holder);
            // 开启摄像头的预览
            camera.startPreview();
        } catch (IOException e) {
            TalkbackLog.e(TAG, "startPreview() IOException occured." + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        TalkbackLog.d(TAG, "surfaceCreated() enter.");
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        //开启前置摄像头
        TalkbackLog.i(TAG, "surfaceCreated openCamera numberOfCameras:" + numberOfCameras);
        // Opens each front-facing camera it finds, in index order. A device without a front camera
        // gets no local preview.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            TalkbackLog.i(TAG, "surfaceCreated openCamera i:" + i + " faceing:" + cameraInfo.facing);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    openCamera(i, holder);
                    TalkbackLog.d(TAG, "surfaceCreated CameraUtils openCamera mCamera:" + mCamera);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        TalkbackLog.d(TAG, "surfaceChanged() enter.");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        TalkbackLog.d(TAG, "surfaceDestroyed() enter.");
        // When the surface goes away the camera is freed, so a later surfaceCreated can open it
        // again.
        releaseCamera();
    }

    /**
     * 释放摄像头(实例)
     */
    private void releaseCamera() {
        TalkbackLog.d(TAG, "releaseCamera() enter.");
        // Stops the preview, clears any one-shot callback and releases the device. Setting the
        // field to null makes repeat calls harmless, for example from MSG_INIT_LINPHONE_INFO
        // followed by surfaceDestroyed.
        if (mCamera != null) {
            //Stop the preview and release the camera.
            //Call stopPreview() to stop updating the preview surface.
            mCamera.stopPreview();
            //Important:Call release() to release the camera for use by other
            //applications. Applications should release the camera immediately
            //during onPause() and re-open() it during onResume()).
            mCamera.setOneShotPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }
}
