/*
 * Runs a talkback call screen. Once the user's permission answer arrives it binds the views, then
 * starts or reuses the SIP service. On answer it places an outgoing SIP call to the caller's
 * account and shows remote video, a local preview or a voice page. Core call-state and text
 * events, push broadcasts, phone-state changes, clicks and a 60-second no-answer timeout all reach
 * hangUp() or MyHandler messages, so the screen is driven from the main thread. The two phones
 * send each other short chat texts ("a", "camera_close", "voice_call") to keep their camera
 * layouts in step. Many flags and both SurfaceViews are static and shared across instances, while
 * isHangup and finishFlag keep hanging up and closing to one run each.
 */
package com.talleno.shop.merchant.talkback;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
import com.talleno.shop.merchant.R;
import com.talleno.shop.merchant.apis.TalkbackService;
import com.talleno.shop.merchant.talkback.model.MerchantHangupReqeuest;
import com.talleno.shop.merchant.talkback.tools.TalkBackHelper;
import com.talleno.shop.merchant.talkback.tools.TalkBackPermission;
import com.talleno.shop.merchant.talkback.tools.TalkbackLog;
import com.talleno.shop.merchant.talkback.tools.ui.MaskedImage;
import com.talleno.shop.merchant.utils.NetUtils;
import com.talleno.talkback.LinphoneService;
import com.talleno.talkback.api.TalkBackApi;
import com.talleno.talkback.utils.SettingsUtils;
import com.torsano.cbase.common.imageloader.ImageLoadHelper;
import com.torsano.cbase.http.BaseResponse;
import com.torsano.cbase.http.CHttpBaseAction;
import com.torsano.cnetwork.tools.converter.CustomGsonConverter;
import com.torsano.cnetwork.tools.interceptor.CustomInterceptor;
import com.torsano.config.model.UrlConfig;
import com.torsano.lib.helper.BroadcastHelper;
import com.torsano.lib.helper.SafeHandler;
import com.torsano.lib.helper.Utils;
import com.torsano.lib.phonestate.IPhoneStateListener;
import com.torsano.lib.phonestate.PhoneListener;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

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

import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implements IPhoneStateListener so that a regular phone call going off-hook ends the talkback
 * through hangUp(), and handles every call button itself through onClick.
 */
public class InCallActivity extends Activity implements View.OnClickListener,IPhoneStateListener {

    private static final String TAG = "InCallActivity";

    /**
     * Remote-video GL view. It is null until answer() inflates the stub and is cleared in
     * onDestroy, and onVideoRenderingSurfaceReady may replace it with the surface the video window
     * reports. It is static so that MyHandler can reach it without the activity, which is why
     * handler cases use it directly.
     */
    private static SurfaceView mVideoView;
    /**
     * Local camera preview surface. It is bound in initIncallInfo, switched between full screen
     * and small by TalkBackHelper, and replaced by the surface passed to
     * onVideoPreviewSurfaceReady. The core draws the preview into it through setPreviewWindow.
     */
    private static SurfaceView sv_incall_videoCaptureSurface;

    private LinearLayout ll_incall_camera;
    private LinearLayout ll_incall_mute;
    private LinearLayout ll_incall_speaker;
    private LinearLayout ll_incall_change;

    /**
     * Stub holding the remote GL view. Inflating it in answer() is the only place mVideoView is
     * created.
     */
    private static ViewStub vs_incall_videoSurface;
    
    private TextView tv_incall_hang_up;
    private TextView tv_incall_answer;
    private TextView tv_incall_answer_hang_up;
    private TextView tv_incall_changeToVoice;
    private TextView tv_incall_hint;
    private TextView tv_incall_name_vedio;
    private TextView tv_incall_name_audio;
    private TextView tv_incall_time_vedio;
    private TextView tv_incall_type;

    /**
     * Avatar on the voice page. It shows the peer's logo when imgUrlExist, otherwise the default
     * owner drawable.
     */
    private MaskedImage iv_incall_img_load_audio;

    private RelativeLayout rl_incall_info_vedio;
    private RelativeLayout rl_incall_info_audio;
    private RelativeLayout rl_incall_bottom_answer;
    private RelativeLayout rl_incall_bottom;

    private ImageView iv_incall_speaker;
    private ImageView iv_incall_mute;
    private ImageView iv_incall_camera;

    /**互换的按钮*/
    private ImageView iv_incall_change;



    /**
     * Latest state reported to callState, overwritten on every core callback.
     */
    static LinphoneCall.State curState = null;

    /**
     * Public static flag reset to false when views are bound and again when the last call is
     * released.
     */
    public volatile static boolean mStopCameraFlag = false;

    private String sourceName;
    private String sourceTalkbackLogo;
     private String sipInfo;

    /**
     * Elapsed call seconds. MSG_UPDATE_TIME adds one per tick, and hangUp, call release and every
     * reply to this call's hangup report reset it to 0.
     */
    private static volatile int curCallTime = 0;
    private String callAccount;
    private String registAccount;
    private String callId;
    /**
     * Set when the core reports OutgoingInit, which answer() triggers by dialling, and cleared
     * when the last call is released.
     */
    boolean mIsInCall = false;
    /**
     * True from answer() until hangUp or release. It gates the timer tick, refreshUI, and the
     * listener and window reattach in onResume and MSG_INIT_LINPHONE_INFO.
     */
    private boolean isAnswered = false;

    /**
     * Set in onCreate and onResume, cleared in onPause and onStop, so getInstance() returns null
     * whenever the screen is not in the foreground.
     */
    private static InCallActivity instance = null;

    /**
     * Handled by MyHandler as a hangup. Pending copies are removed when answering, stopping and
     * destroying.
     */
    private final static int MSG_HANGUP = 1001;
    public final static int MSG_ANSWER = 1002;
    public final static int MSG_CANCEL_NOTE = 1004;             //结束
    public final static int MSG_UPDATE_TIME = 1005;            //起正在通通话的时间的线程
    public final static int MSG_NOTIFY_SHOW_FULL_CAPTURE = 1006;//隐藏前置摄像头预览界面并通知服务端显示本地视频全屏
    public final static int MSG_NOTIFY_SHOW_VOICE_PAGE = 1007;      //通知服务端现在是语音通话，并且显示语音通话界面
    /**
     * Handling it only hides the voice-page avatar.
     */
    public final static int MSG_LOAD_VIEW_SURFACE = 1008;
    public final static int MSG_INIT_LINPHONE_INFO = 1009;      // 加载callback信息完成
    public final static int MSG_INCALL_IN_VOICE = 1010;    //正在被听视屏
    public final static int MSG_INCALL_IN_VIDEO = 1011;    //正在被看视屏
    public final static int MSG_OPERATING_CAMERA = 1012;    //正在操作前置摄像头
    public final static int MSG_INCALL_TIME_OUT = 1013;     //一分钟没接就超时

    //mInCallRecordPrmFlag：是否有录音权限   mInCallCamerPrmFlag：是否有摄像头权限   mInCallAllPrmFlag：是否两个权限都有
    private volatile static boolean mInCallAllPrmFlag = false;
    /**
     * Static permission result, written once per permission answer. All three are true when every
     * requested permission was granted; otherwise exactly one of camera or record is true and the
     * all-flag is false. The values outlive this instance until the next answer overwrites them.
     */
    private volatile static boolean mInCallCamerPrmFlag = false;
    private volatile static boolean mInCallRecordPrmFlag = false;

    /**
     * Auto-hide state for the video controls. Every touch or click resets the count to 5, each
     * timer tick lowers it by one, and at 0 the flag turns false so the video controls hide.
     */
    private volatile static boolean mInCallShowButtonFlag = true;
    private volatile static int mInCallShowButtonCount = 5;
    /**
     * True while the voice page is shown. It picks which TextView the timer writes to and keeps
     * the bottom controls always visible.
     */
    private volatile static boolean mIsInCallVoiceCall = false;
    /**
     * Whether the peer's camera is on, starting true. Each "a" text from the peer flips it in
     * MSG_OPERATING_CAMERA, and call release resets it to true.
     */
    private volatile static boolean remoteCameraOpenFlag = true;
    /**
     * Copied from the camera button's selected state at the start of each camera click and read as
     * "local camera currently on".
     */
    private static boolean openCamcerFlag = true;
    /**
     * True when the call was answered through answer(false). It makes the camera and switch
     * buttons do nothing except deselect, and makes Connected send "voice_call" to the peer.
     */
    private volatile static boolean mIsVoiceAnswerFalg = false;


    /**
     * Call id from the intent. Hangup broadcasts and replies to the hangup report only act when
     * their call id equals this one.
     */
    private String mCurCallId = "";
    /**
     * Makes hangUp act once. It is reset only when initIncallInfo runs.
     */
    private boolean isHangup = false;
    private boolean isReLoad = false;           //是否已重新加载图片
    /**
     * Makes the screen finish at most once, whichever of call release or a report reply gets there
     * first.
     */
    private boolean finishFlag = false;
    /**
     * True between initIncallInfo binding the views and onStop. Until then refreshUI must not run
     * because the view fields are still null.
     */
    private boolean isInitView = false;
    /**
     * Static video window wrapping both surfaces. getVideoWindowImpl creates it on first use, it
     * lasts across resumes, and onDestroy releases it. Code that attaches or detaches it
     * synchronizes on it.
     */
    private static AndroidVideoWindowImpl androidVideoWindowImpl;
    /**
     * True when the logo extra is non-empty and not the literal text "null"; every avatar load
     * checks it.
     */
    private boolean imgUrlExist = false;      //远端头像地址不为空


    /**
     * Retrofit service built in initIncallInfo and used only to report hangups.
     */
    TalkbackService mIncallTalkBackService;
    /**
     * 8 MiB response cache of the client built in initIncallInfo, closed in onDestroy.
     */
    private Cache mHttpCache;
    PhoneListener mPhoneListener;
    /**
     * Kept so that onDestroy can clear the registered callback only while it is still this
     * screen's own.
     */
    private TalkBackApi.NoticeServiceHangupCallBack mNoticeCallBack;

    public static InCallActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the display on for the whole call. The flags added after setContentView also let
        // the screen show over the lock screen and turn the display on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//始终保持亮屏
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talkback_layout_incall);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // callAccount is the SIP account dialled on answer, registAccount is the local account
        // registered with the service, and callId labels the call. sipInfo carries the server
        // settings parsed by setSipInfo.
        if (getIntent()!= null) {
            callAccount = getIntent().getStringExtra("callAccount");
            registAccount = getIntent().getStringExtra("registAccount");
            callId = getIntent().getStringExtra("callId");
            sourceTalkbackLogo = getIntent().getStringExtra("sourceLogo");
            sourceName = getIntent().getStringExtra("sourceName");
            sipInfo = getIntent().getStringExtra("sipInfo");
            mCurCallId = callId;
            TalkbackLog.e(TAG,"onCreate callAccount:"+callAccount+" callId:"+callId+" sourceTalkbackLogo:"+sourceTalkbackLogo
                    +" sourceName:"+sourceName+" ");
        }

        // Each screen registers its own callback, replacing an earlier screen's, and onDestroy
        // removes it while it is still the registered one, so the callback stays bound to the open
        // screen. Only the context argument follows the current instance through getInstance(),
        // which is null while no instance is resumed.
        TalkBackApi.getInstance(this).addNoticeServiceHangupCallBack(mNoticeCallBack = new TalkBackApi.NoticeServiceHangupCallBack() {
            @Override
            public void notice(String callId, int type, String reason) {
                noticeServiceHangupCall(InCallActivity.getInstance(),callId,type,reason);
            }
        });

        // The permission request answers asynchronously, and initIncallInfo runs only from its
        // result. Until then every view field is null and the call flow has not started.
        initPermission(this);
        // The hangup receiver is registered at once, before the permission answer, so a peer
        // hangup arriving early still reaches hangUp().
        registeBroadcast();
    }

    /**关闭震动,提示音*/
    private void closeRing() {
        NoticeManager.getNoticeManager().stopRingtone();
    }

    /**取消通知消息*/
    private void cancelNotification() {
        NoticeManager.getNoticeManager().stopNotice();
        if (CallMessageReceiver.callNotify != null) {
            CallMessageReceiver.callNotify.release();
        }
    }

    /**接收对方挂断的广播*/
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the local calling action is handled; other actions fall through without effect.
            switch (intent.getAction()) {
                case "com.talleno.push.calling.local":
                    int type = intent.getIntExtra("calling", CallMessageReceiver.TYPE_HANGUP);
                    MerchantCallMessage merchantCallMessage = (MerchantCallMessage) intent.getSerializableExtra("data");
                    if (type == CallMessageReceiver.TYPE_HANGUP) {
                        TalkbackLog.i(TAG, "cgj CallMessageReceiver TYPE_CALLED 111 merchantCallMessage:" + merchantCallMessage.toString()
                                + " mCurCallId:" + mCurCallId);
                        // Only a broadcast for this call ends it: a matching callId with calling
                        // type TYPE_HANGUP, also the default when the extra is missing. hangUp()
                        // acts once even if the broadcast repeats.
                        if (mCurCallId.equals(merchantCallMessage.getCallId())) {
                            Toast.makeText(InCallActivity.this, "对方已经挂断", Toast.LENGTH_LONG).show();
                            TalkBackHelper.stopVoice();
                            hangUp(HANG_UP_INDEX,null);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**注册广播*/
    private void registeBroadcast() {
        // Matches only the local calling action sent by the push side. BroadcastHelper is given
        // true as its last argument.
        IntentFilter intentFilter = new IntentFilter("com.talleno.push.calling.local");
        BroadcastHelper.registerReceiver(this, mBroadcastReceiver, intentFilter, true);
    }

    /**取消注册广播*/
    private void unregisteBroadcast() {
        BroadcastHelper.unregisterReceiver(this, mBroadcastReceiver);
    }

    /**功能：初始化权限*/
    private void initPermission(Context context) {

        // request emits one Boolean, true only when every permission in the talkback set was
        // granted. When it is false, each permission is checked one by one below to see whether
        // the call can still run with partial media.
        RxPermissions rxPermissions = new RxPermissions(InCallActivity.this);
        rxPermissions.request(TalkBackPermission.getTalkBackAppPermission())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (!aBoolean) {
                            boolean cameraPermissionFlag = rxPermissions.isGranted(Manifest.permission.CAMERA);
                            boolean readPhoneStatePermissionFlag = rxPermissions.isGranted(Manifest.permission.READ_PHONE_STATE);
                            boolean changeWifiStatePermissionFlag = rxPermissions.isGranted(Manifest.permission.CHANGE_WIFI_STATE);
                            boolean recodeAudioPermissionFlag = rxPermissions.isGranted(Manifest.permission.RECORD_AUDIO);
                            boolean writeExternalStoragePermissionFlag = rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            boolean wakeLockPermissionFlag = rxPermissions.isGranted(Manifest.permission.WAKE_LOCK);
                            // True when any one of the four base permissions is granted; a bitwise
                            // OR of booleans gives the same result as a logical OR here.
                            boolean basePermissionFlag = (readPhoneStatePermissionFlag | changeWifiStatePermissionFlag |
                                    writeExternalStoragePermissionFlag | wakeLockPermissionFlag);
                            // Partial grants are accepted only for camera without microphone or
                            // microphone without camera, each alongside a base permission. Any
                            // other mix closes the screen with a toast, including both media
                            // permissions with no base permission, or neither media permission.
                            if (basePermissionFlag && cameraPermissionFlag && !recodeAudioPermissionFlag) {
                                mInCallAllPrmFlag = false;
                                mInCallCamerPrmFlag = true;
                                mInCallRecordPrmFlag = false;

                            } else if (basePermissionFlag && !cameraPermissionFlag && recodeAudioPermissionFlag) {
                                mInCallAllPrmFlag = false;
                                mInCallRecordPrmFlag = true;
                                mInCallCamerPrmFlag = false;
                            } else {
                                Toast.makeText(context,"请到权限管理中心打开相应权限",Toast.LENGTH_LONG).show();
                                InCallActivity.this.finish();
                                return;
                            }
                        } else {
                            mInCallAllPrmFlag = true;
                            mInCallCamerPrmFlag = true;
                            mInCallRecordPrmFlag = true;
                        }
                        // Reached for a full grant or for one of the two accepted partial grants;
                        // the closing branches return before it.
                        initIncallInfo();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An error in the permission request closes the screen without starting
                        // the call flow.
                        throwable.printStackTrace();
                        InCallActivity.this.finish();
                    }
                });
    }

    /**功能：初始化通话信息*/
    private void initIncallInfo() {

        TalkbackLog.i(TAG,"initincallInfo in");
        // If the SIP service is not running, the server settings are stored, the service is
        // started with registAccount, and a start callback is registered. Otherwise the account is
        // only re-saved, and only when the service reports ready and a manager exists.
        if (!Utils.isRunningService(this, LinphoneService.class)) {
            setSipInfo(this);

            TalkBackApi.getInstance(this).setAccount(registAccount).startTalkBackService();

            // The start callback posts MSG_INIT_LINPHONE_INFO, so the UI refresh and the listener
            // and window reattach run on the main thread once the service is up.
            TalkBackApi.getInstance(this).addLinphoneServiceStartCallBack(new TalkBackApi.LinphoneServiceStartCallBack() {
                @Override
                public void doRegiste() {
                    mHandler.sendEmptyMessage(MSG_INIT_LINPHONE_INFO);
                }
            });
        } else {
            //通话服务已经在运行，只需要重新创建账户
            if (LinphoneService.isReady() && LinphoneManager.getInstance() != null) {
                try {
                    // Uses registAccount both as user name and as id, with the host stored in
                    // settings. A failure is only printed and the screen carries on.
                    TalkBackApi.getInstance(this).saveCreatedAccount(registAccount,registAccount,SettingsUtils.getLinPhoneHost(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        TalkbackLog.i(TAG,"initincallInfo 1111");
        vs_incall_videoSurface = (ViewStub) findViewById(R.id.vs_incall_videoSurface);
        sv_incall_videoCaptureSurface = (SurfaceView) findViewById(R.id.sv_incall_videoCaptureSurface);

        ll_incall_mute = (LinearLayout) findViewById(R.id.ll_incall_mute);
        ll_incall_camera = (LinearLayout) findViewById(R.id.ll_incall_camera);
        ll_incall_speaker = (LinearLayout) findViewById(R.id.ll_incall_speaker);
        ll_incall_change = (LinearLayout) findViewById(R.id.ll_incall_change);

        rl_incall_info_vedio = (RelativeLayout) findViewById(R.id.rl_incall_info_vedio);
        rl_incall_info_audio = (RelativeLayout) findViewById(R.id.rl_incall_info_audio);
        rl_incall_bottom_answer = (RelativeLayout) findViewById(R.id.rl_incall_bottom_answer);
        rl_incall_bottom = (RelativeLayout) findViewById(R.id.rl_incall_bottom);

        tv_incall_name_vedio = (TextView) findViewById(R.id.tv_incall_name_vedio);
        tv_incall_time_vedio = (TextView) findViewById(R.id.tv_incall_time_vedio);
        tv_incall_name_audio = (TextView) findViewById(R.id.tv_incall_name_audio);
        tv_incall_type = (TextView) findViewById(R.id.tv_incall_type);
        tv_incall_hint = (TextView) findViewById(R.id.tv_incall_hint);
        tv_incall_hang_up = (TextView) findViewById(R.id.tv_incall_hang_up);
        tv_incall_answer = (TextView) findViewById(R.id.tv_incall_answer);
        tv_incall_answer_hang_up = (TextView) findViewById(R.id.tv_incall_answer_hang_up);
        tv_incall_answer_hang_up.setOnClickListener(this);
        tv_incall_changeToVoice = (TextView) findViewById(R.id.tv_incall_changeToVoice);
        tv_incall_changeToVoice.setOnClickListener(this);
        iv_incall_img_load_audio = (MaskedImage) findViewById(R.id.iv_incall_img_load_audio);
        // A logo value of null, "" or the text "null" counts as missing, so the default avatar is
        // used instead.
        imgUrlExist = !TextUtils.isEmpty(sourceTalkbackLogo) && !"null".equals(sourceTalkbackLogo);
        // The avatar and name are filled here only when camera permission exists; otherwise the
        // voice page fills them when it is shown.
        if (mInCallAllPrmFlag || mInCallCamerPrmFlag) {
            if (imgUrlExist) {
                ImageLoadHelper.loadImage(this,iv_incall_img_load_audio,sourceTalkbackLogo);
            } else {
                iv_incall_img_load_audio.setImageResource(R.drawable.iv_default_image_owner);
            }
            tv_incall_name_audio.setText(sourceName);
        }

        iv_incall_mute = (ImageView) findViewById(R.id.iv_incall_mute);
        iv_incall_camera = (ImageView) findViewById(R.id.iv_incall_camera);
        iv_incall_speaker = (ImageView) findViewById(R.id.iv_incall_speaker);
        iv_incall_change = (ImageView) findViewById(R.id.iv_incall_change);

        tv_incall_hang_up.setOnClickListener(this);
        tv_incall_answer.setOnClickListener(this);
        ll_incall_mute.setOnClickListener(this);
        ll_incall_camera.setOnClickListener(this);
        ll_incall_speaker.setOnClickListener(this);
        ll_incall_change.setOnClickListener(this);
        // Marks the views as bound and re-arms the one-time finish guard for this call.
        isInitView = true;
        finishFlag = false;
        mStopCameraFlag = false;


        // Client for the hangup report. It has an 8 MiB disk cache (8 × 1024 × 1024 = 8,388,608
        // bytes) under the cache directory's "http" folder, a 10 s connect timeout and 5 s read
        // and write timeouts.
        OkHttpClient okHttpClient = new OkHttpClient();
        File cacheDirectory = new File(getCacheDir(), "http");
        int cacheSize = 8 * 1024 * 1024;    //8 MiB
        mHttpCache = new Cache(cacheDirectory, cacheSize);
        okHttpClient.setCache(mHttpCache);
        // A pool allowing zero idle connections, kept for zero time, so each request opens a fresh
        // connection.
        okHttpClient.setConnectionPool(new ConnectionPool(0, 0));
        okHttpClient.setReadTimeout(5, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(5, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        okHttpClient.interceptors().add(new CustomInterceptor());

        // The base URL ends in "/merchant/", and the trailing slash keeps the service's relative
        // paths under merchant/ when they are resolved.
        mIncallTalkBackService = new Retrofit.Builder()
                .baseUrl(UrlConfig.getAppHost()+"/"+ UrlConfig.getAppApiSerName() + "/merchant/")
                .addConverterFactory(CustomGsonConverter.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(okHttpClient)
                .build()
                .create(TalkbackService.class);
        // The listener is only created here. answer() attaches it to the core, onPause detaches
        // it, and onResume and MSG_INIT_LINPHONE_INFO reattach it while answered.
        mListener = new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, final LinphoneCall call, final LinphoneCall.State state, String s) {
                TalkbackLog.i(TAG, "LinphoneCoreListenerBase callState state:" + state.toString() + " getCallsNb:" + lc.getCallsNb());
                curState = state;
                // End of the whole session: the last call was released. Per-call flags are reset,
                // the shared calling flag is cleared and the screen is closed through
                // MSG_CANCEL_NOTE, guarded by finishFlag.
                if ((LinphoneManager.getLc().getCallsNb() == 0 && state == LinphoneCall.State.CallReleased)) {
                    mIsInCall = false;
                    isAnswered = false;
                    mStopCameraFlag = false;
                    remoteCameraOpenFlag = true;
                    mInCallRemoteCamerFlag = true;
                    TalkbackLog.i(TAG, "callState CallReleased finishFlag:" + finishFlag);
                    // The chat room is destroyed after a normal end. After an Error the destroy is
                    // skipped and the error flag is cleared for the next call.
                    if (!mCallErrorFlag) {
                        LinphoneChatRoom chatRoom = LinphoneManager.getChatRoom();
                        if (chatRoom != null) {
                            TalkbackLog.d(TAG, "callState CallReleased chatRoom destroy");
                            chatRoom.destroy();
                        }
                    } else {
                        mCallErrorFlag = false;
                    }
                    curCallTime = 0;
                    TalkBackApi.mIsCalling = false;
                    if (!finishFlag) {
                        finishFlag = true;
                        mHandler.sendEmptyMessage(MSG_CANCEL_NOTE);
                    }
                } else {
                    if (state == LinphoneCall.State.Error) {
                        // Remembered until the release callback so that the chat room is kept
                        // after a failed call.
                        mCallErrorFlag = true;
                    }
                    if (state == LinphoneCall.State.OutgoingInit) {
                        mIsInCall = true;
                    }
                    // On connect, the peer is told by text when this side answered as voice
                    // ("voice_call") and when this phone has no camera permission
                    // ("camera_close"). These are the same texts that textReceived handles on the
                    // other side.
                    if (state == LinphoneCall.State.Connected) {
                        LinphoneChatRoom chatRoom = LinphoneManager.getChatRoom();
                        if (chatRoom != null) {
                            TalkbackLog.i(TAG,"Connected mIsVoiceAnswerFalg:"+mIsVoiceAnswerFalg
                                    +" mInCallAllPrmFlag:"+mInCallAllPrmFlag+" mInCallCamerPrmFlag:"+ mInCallCamerPrmFlag);
                            if (mIsVoiceAnswerFalg) {
                                chatRoom.sendMessage("voice_call");
                            }
                            if (!mInCallAllPrmFlag && !mInCallCamerPrmFlag) {
                                chatRoom.sendMessage("camera_close");
                            }
                        }
                    }
                    if(state == LinphoneCall.State.StreamsRunning) {
                        // Once media flows, and again after each call update, the mic and the
                        // speaker follow the mute and speaker buttons' selected states.
                        toggleMicro();
                        toggleSpeaker();
                    }
                    // A remote update of the call is only logged, together with the video
                    // preference.
                    if (state == LinphoneCall.State.CallUpdatedByRemote) {
                        // If the correspondent proposes video while audio call
                        boolean videoEnabled = LinphonePreferences.instance().isVideoEnabled();
                        TalkbackLog.e(TAG,"IncallFragment CallUpdatedByRemote videoEnabled:"+videoEnabled);
                    }
                }
            }

            @Override
            public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
            }

            @Override
            public void textReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneAddress from, String message) {
                TalkbackLog.i(TAG, "LinphoneCoreListenerBase textReceived message:" + message);
                // "a" means the peer toggled its camera; MSG_OPERATING_CAMERA relayouts the screen
                // and flips remoteCameraOpenFlag.
                if ("a".equals(message)) {
                    mHandler.sendEmptyMessage(MSG_OPERATING_CAMERA);
                    return;
                } else if ("voice_call".equals(message)) {
                    //暂时不需要处理
                } else if ("camera_close".equals(message)) {
                    //此手机是否有摄像头权限
                    TalkbackLog.i(TAG, "textReceived camera_close in mInCallCamerPrmFlag:" + mInCallCamerPrmFlag
                            + " mInCallAllPrmFlag:" + mInCallAllPrmFlag);
                    // The peer has no camera permission. With a camera here, the local preview
                    // fills the screen; without one, both sides fall back to the voice page.
                    mInCallRemoteCamerPrmFlag = false;
                    if (mInCallAllPrmFlag || mInCallCamerPrmFlag) {         //如果有摄像头权限的话,关闭了就全屏显示本地图像
                        mHandler.sendEmptyMessage(MSG_NOTIFY_SHOW_FULL_CAPTURE);
                    } else {                                                    //如果没有摄像头权限的话,关闭了就显示用户图片音频通话
                        mHandler.sendEmptyMessage(MSG_NOTIFY_SHOW_VOICE_PAGE);
                    }
                }
            }

            @Override
            public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
            }
        };
        // Re-arms the one-time hangup guard for the new call.
        isHangup = false;
        // On any network other than Wi-Fi the hint warns that mobile data will be used.
        if (!NetUtils.isWifi(this)) {
            tv_incall_hint.setText("当前为手机网络，将消耗少量手机流量");
        }

        // No-answer timeout of 60 × 1000 = 60,000 ms. answer() and hangUp() remove it, and if it
        // fires MSG_INCALL_TIME_OUT hangs up.
        mHandler.sendEmptyMessageDelayed(MSG_INCALL_TIME_OUT,60*1000);

        //监听电话
        mPhoneListener = new PhoneListener();
        mPhoneListener.addListener(this);
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    /**
     * Parses sipInfo as ip_port_transport, splitting on "_". For "sip.host_5060_udp" it stores
     * host "sip.host", port "5060" and protocol type "1"; TCP or any other transport stores "0". A
     * value containing the text "null" anywhere is skipped. A value with fewer than three parts
     * throws in the log line, before anything is stored, and the catch only prints it.
     */
    private void setSipInfo(Context ctx) {
        try {
            TalkbackLog.i(TAG,"setSipInfo sipInfo:"+ sipInfo);
            if (!TextUtils.isEmpty(sipInfo) && !"null".equals(sipInfo) && !sipInfo.contains("null")) {
                String[] sipInfos = sipInfo.split("_");
                if (sipInfos.length > 0) {
                    TalkbackLog.i(TAG,"setSipInfo sipIp:"+sipInfos[0]+" sipPort:"+sipInfos[1] +" sipConnectWay:"+sipInfos[2]);
                    SettingsUtils.setLinPhoneIP(ctx,sipInfos[0]);
                    SettingsUtils.setLinPhonePort(ctx,sipInfos[1]);
                    String sipConnectWay = sipInfos[2];
                    if ("UDP".equals(sipConnectWay) || "udp".equals(sipConnectWay)) {
                        SettingsUtils.setLinphoneProtype(ctx,"1");
                    } else if ("TCP".equals(sipConnectWay) || "tcp".equals(sipConnectWay)) {
                        SettingsUtils.setLinphoneProtype(ctx,"0");
                    } else {
                        SettingsUtils.setLinphoneProtype(ctx,"0");
                    }
                }

            } else {
                TalkbackLog.e(TAG,"setSipInfo sipInfo is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // Every way of finishing, including MSG_CANCEL_NOTE, also stops the notice and releases
        // the call notification.
        super.finish();
        cancelNotification();
    }

    private LinphoneCoreListenerBase mListener;

    private void setVideoEnable(boolean v) {
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        if (call != null) {
            LinphoneCallParams params = call.getCurrentParamsCopy();
            params.setVideoEnabled(v);
        }
    }

    /**
     * Runs on resume and after service start, once views are bound and the call is answered. It
     * reads whether the current call has video and shows either the video layout or the voice
     * page, with the answered controls in both. The camera button is selected on the voice page.
     */
    private void refreshUI() {
        if (isAnswered) {
            iv_incall_speaker.setSelected(true);
            LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
            if (call != null) {
                LinphoneCallParams params = call.getCurrentParamsCopy();
                boolean isVideoEnable = params.getVideoEnabled();
                if (!isVideoEnable) {
                    mVideoView.setVisibility(View.GONE);
                    TalkbackLog.i(TAG, "refreshUI !isVideoEnable sv_incall_videoCaptureSurface gone");
                    sv_incall_videoCaptureSurface.setVisibility(View.GONE);
                    rl_incall_info_vedio.setVisibility(View.GONE);
                    rl_incall_info_audio.setVisibility(View.VISIBLE);
                    rl_incall_bottom.setVisibility(View.GONE);
                    rl_incall_bottom_answer.setVisibility(View.VISIBLE);
                    iv_incall_camera.setSelected(true);
                } else {
                    mVideoView.setVisibility(View.VISIBLE);
                    TalkbackLog.i(TAG, "refreshUI isVideoEnable sv_incall_videoCaptureSurface VISIBLE");
                    sv_incall_videoCaptureSurface.setVisibility(View.VISIBLE);
                    rl_incall_info_vedio.setVisibility(View.VISIBLE);
                    rl_incall_info_audio.setVisibility(View.GONE);
                    rl_incall_bottom.setVisibility(View.GONE);
                    rl_incall_bottom_answer.setVisibility(View.VISIBLE);
                    iv_incall_camera.setSelected(false);
                }
            }
        }
    }

    /**
     * Puts the local preview in the media overlay layer above the remote video, so the small
     * preview stays visible over it.
     */
    private  void fixZOrder(SurfaceView video, SurfaceView preview) {
        video.setZOrderOnTop(false);
        preview.setZOrderOnTop(true);
        preview.setZOrderMediaOverlay(true); // Needed to be able to display control layout over
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch anywhere restarts the auto-hide countdown, and the event is still dispatched
        // normally.
        mInCallShowButtonCount = 5;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        // A click also restarts the auto-hide countdown. Every branch that drives the core does
        // nothing while the core is null.
        mInCallShowButtonCount = 5;
        int id = v.getId();
        if (id == R.id.tv_incall_hang_up || id == R.id.tv_incall_answer_hang_up) {
            hangUp(HANG_UP_INDEX,null);
        } else if (id == R.id.tv_incall_answer) {
            answer(true);
        } else if (id == R.id.tv_incall_changeToVoice) {
            answer(false);
        } else if (id == R.id.ll_incall_speaker) {
            if (LinphoneManager.getLc() == null) {
            } else {
                // The speaker button's selected state is treated as speaker on; each click flips
                // both the core and the button together.
                boolean isSpeakerSelected = iv_incall_speaker.isSelected();
                if (isSpeakerSelected) {
                    LinphoneManager.getLc().enableSpeaker(false);
                    iv_incall_speaker.setSelected(false);
                } else {
                    LinphoneManager.getLc().enableSpeaker(true);
                    iv_incall_speaker.setSelected(true);
                }
            }
        } else if (id == R.id.ll_incall_camera) {
            if (LinphoneManager.getLc() == null) {
            } else {
                TalkbackLog.i(TAG,"onClick mIsVoiceAnswerFalg:"+mIsVoiceAnswerFalg);
                // After a voice answer the camera cannot be toggled; the click only deselects the
                // button layout.
                if (mIsVoiceAnswerFalg) {
                    ll_incall_camera.setSelected(false);
                } else {
                    openCamcerFlag = iv_incall_camera.isSelected();
                    TalkbackLog.i(TAG,"onClick openCamcerFlag:"+openCamcerFlag+" mInCallRecordPrmFlag:"+mInCallRecordPrmFlag+" remoteCameraOpenFlag:"
                            + remoteCameraOpenFlag + " mInCallRemoteCamerFlag:"
                            +mInCallRemoteCamerFlag+" mInCallAllPrmFlag:"+mInCallAllPrmFlag+" mInCallCamerPrmFlag:"+mInCallCamerPrmFlag);
                    if (mInCallAllPrmFlag || mInCallCamerPrmFlag) {                    //有摄像头权限
                        // Peer lacks camera permission, so there is no remote video to keep.
                        // Turning the camera off shows the voice page, and turning it on fills the
                        // screen with the local preview. Either way the peer is told with "a".
                        if (!mInCallRemoteCamerPrmFlag) {   //对方没有摄像头权限
                            if (openCamcerFlag) {
                                openCamcerFlag = false;
                                mIsInCallVoiceCall = true;
                                if (androidVideoWindowImpl != null) {
                                    synchronized (androidVideoWindowImpl) {
                                        // Detaching the render window and pausing the GL view
                                        // stops remote drawing while the voice page covers it.
                                        LinphoneManager.getLc().setVideoWindow(null);
                                    }
                                }
                                if (mVideoView != null) {
                                    ((GLSurfaceView) mVideoView).onPause();
                                }
                                rl_incall_info_audio.setVisibility(View.VISIBLE);

                                //如果有人名和头像，则使用头像，没人名和头像则用默认头像
                                if (imgUrlExist) {
                                    ImageLoadHelper.loadImage(InCallActivity.this,iv_incall_img_load_audio,sourceTalkbackLogo);
                                } else {
                                    iv_incall_img_load_audio.setImageResource(R.drawable.iv_default_image_owner);
                                }

                                tv_incall_name_audio.setText(sourceName);
                                tv_incall_hint.setVisibility(View.GONE);
                                mVideoView.setVisibility(View.INVISIBLE);
                                sv_incall_videoCaptureSurface.setVisibility(View.GONE);
                                rl_incall_info_vedio.setVisibility(View.GONE);
                            } else {
                                openCamcerFlag = true;
                                rl_incall_info_vedio.setVisibility(View.VISIBLE);
                                rl_incall_info_audio.setVisibility(View.GONE);
                                sv_incall_videoCaptureSurface.setVisibility(View.VISIBLE);

                                TalkBackHelper.showFullScreen(sv_incall_videoCaptureSurface);
                            }
                            LinphoneChatRoom chatRoom = LinphoneManager.getChatRoom();
                            if (chatRoom != null) {
                                chatRoom.sendMessage("a");//通知对方摄像头状态已切换
                            }

                        } else {
                            // Peer has camera permission. Turning off while the peer's camera is
                            // still on only drops the local preview. Turning off while the peer's
                            // camera is off too switches to the voice page and removes video from
                            // the call.
                            if (openCamcerFlag) {    //关视屏
                                openCamcerFlag = false;
                                iv_incall_camera.setSelected(false);
                                // remoteCameraOpenFlag tracks the peer's camera;
                                // mInCallRemoteCamerFlag is a separate per-session flag that
                                // release and onDestroy reset to true.
                                if (remoteCameraOpenFlag && mInCallRemoteCamerFlag) {
                                    //原先看视屏，后来关了
                                    if (androidVideoWindowImpl != null) {
                                        synchronized (androidVideoWindowImpl) {
                                            LinphoneManager.getLc().setPreviewWindow(null);
                                        }
                                    }
                                    sv_incall_videoCaptureSurface.setVisibility(View.INVISIBLE);
                                } else {
                                    //原先不看视屏，自己关了
                                    mIsInCallVoiceCall = true;
                                    if (androidVideoWindowImpl != null) {
                                        synchronized (androidVideoWindowImpl) {
                                            LinphoneManager.getLc().setVideoWindow(null);
                                        }
                                    }
                                    if (mVideoView != null) {
                                        ((GLSurfaceView) mVideoView).onPause();
                                    }
                                    rl_incall_info_audio.setVisibility(View.VISIBLE);

                                    //如果有人名和头像，则使用头像，没人名和头像则用默认头像
                                    if (imgUrlExist) {
                                        ImageLoadHelper.loadImage(InCallActivity.this,iv_incall_img_load_audio,sourceTalkbackLogo);
                                    } else {
                                        iv_incall_img_load_audio.setImageResource(R.drawable.iv_default_image_owner);
                                    }

                                    tv_incall_name_audio.setText(sourceName);
                                    tv_incall_hint.setVisibility(View.GONE);
                                    mVideoView.setVisibility(View.INVISIBLE);
                                    sv_incall_videoCaptureSurface.setVisibility(View.GONE);
                                    rl_incall_info_vedio.setVisibility(View.GONE);
                                    // Video is removed from the call at 1 s and again at 3 s. Each
                                    // run updates the call only while it still reports video
                                    // enabled, so the later one does nothing once the first took
                                    // effect. After an update the speaker and mic are set again
                                    // from their buttons.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (LinphoneManager.getLc() != null) {
                                                LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                                                if (call != null) {
                                                    LinphoneCallParams params = call.getCurrentParamsCopy();
                                                    boolean isVideoEnable = params.getVideoEnabled();
                                                    if (isVideoEnable) {
                                                        params.setVideoEnabled(false);
                                                        LinphoneManager.getLc().updateCall(call, params);
                                                        if (iv_incall_speaker.isSelected()) {
                                                            LinphoneManager.getLc().enableSpeaker(true);
                                                        } else {
                                                            LinphoneManager.getLc().enableSpeaker(false);
                                                        }

                                                        if (iv_incall_mute.isSelected()) {
                                                            //关闭麦克风
                                                            LinphoneManager.getLc().muteMic(true);
                                                        } else {
                                                            //打开麦克风
                                                            LinphoneManager.getLc().muteMic(false);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    },1000);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (LinphoneManager.getLc() != null) {
                                                LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                                                if (call != null) {
                                                    LinphoneCallParams params = call.getCurrentParamsCopy();
                                                    boolean isVideoEnable = params.getVideoEnabled();
                                                    if (isVideoEnable) {
                                                        params.setVideoEnabled(false);
                                                        LinphoneManager.getLc().updateCall(call, params);
                                                        if (iv_incall_speaker.isSelected()) {
                                                            LinphoneManager.getLc().enableSpeaker(true);
                                                        } else {
                                                            LinphoneManager.getLc().enableSpeaker(false);
                                                        }

                                                        if (iv_incall_mute.isSelected()) {
                                                            //关闭麦克风
                                                            LinphoneManager.getLc().muteMic(true);
                                                        } else {
                                                            //打开麦克风
                                                            LinphoneManager.getLc().muteMic(false);
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    },3000);
                                }
                                LinphoneChatRoom chatRoom = LinphoneManager.getChatRoom();
                                if (chatRoom != null) {
                                    chatRoom.sendMessage("a");//通知对方摄像头状态已切换
                                }
                            } else {    //看视屏
                                iv_incall_camera.setSelected(true);
                                openCamcerFlag = true;
                                mIsInCallVoiceCall = false;
                                // If the peer's camera is on, the small local preview is simply
                                // reattached. Otherwise the local preview goes full screen and the
                                // updates at 1 s and 3 s are posted. Each calls updateCall only
                                // while the call still reports video disabled, so the second does
                                // nothing once the first took effect.
                                if (remoteCameraOpenFlag) {
                                    //原先看视屏了，自己关了视屏
                                    if (androidVideoWindowImpl != null) {
                                        synchronized (androidVideoWindowImpl) {
                                            LinphoneManager.getLc().setPreviewWindow(sv_incall_videoCaptureSurface);
                                        }
                                    }
                                    sv_incall_videoCaptureSurface.setVisibility(View.VISIBLE);
                                    TalkBackHelper.showSmallVedio(this, sv_incall_videoCaptureSurface);
                                } else {
                                    //原先看不了，别人先关了，又自己打开了
                                    rl_incall_info_vedio.setVisibility(View.VISIBLE);
                                    rl_incall_info_audio.setVisibility(View.GONE);
                                    sv_incall_videoCaptureSurface.setVisibility(View.VISIBLE);
                                    TalkBackHelper.showFullScreen(sv_incall_videoCaptureSurface);

                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (LinphoneManager.getLc() != null) {
                                                LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                                                if (call != null) {
                                                    LinphoneCallParams params = call.getCurrentParamsCopy();
                                                    boolean isVideoEnable = params.getVideoEnabled();
                                                    if (!isVideoEnable) {
                                                        params.setVideoEnabled(true);
                                                        LinphoneManager.getLc().updateCall(call, params);
                                                        if (iv_incall_speaker.isSelected()) {
                                                            LinphoneManager.getLc().enableSpeaker(true);
                                                        } else {
                                                            LinphoneManager.getLc().enableSpeaker(false);
                                                        }

                                                        if (iv_incall_mute.isSelected()) {
                                                            //关闭麦克风
                                                            LinphoneManager.getLc().muteMic(true);
                                                        } else {
                                                            //打开麦克风
                                                            LinphoneManager.getLc().muteMic(false);
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    },1000);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (LinphoneManager.getLc() != null) {
                                                LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                                                if (call != null) {
                                                    LinphoneCallParams params = call.getCurrentParamsCopy();
                                                    boolean isVideoEnable = params.getVideoEnabled();
                                                    if (!isVideoEnable) {
                                                        params.setVideoEnabled(true);
                                                        LinphoneManager.getLc().updateCall(call, params);
                                                        if (iv_incall_speaker.isSelected()) {
                                                            LinphoneManager.getLc().enableSpeaker(true);
                                                        } else {
                                                            LinphoneManager.getLc().enableSpeaker(false);
                                                        }

                                                        if (iv_incall_mute.isSelected()) {
                                                            //关闭麦克风
                                                            LinphoneManager.getLc().muteMic(true);
                                                        } else {
                                                            //打开麦克风
                                                            LinphoneManager.getLc().muteMic(false);
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    },3000);
                                }

                                LinphoneChatRoom chatRoom = LinphoneManager.getChatRoom();
                                if (chatRoom != null) {
                                    chatRoom.sendMessage("a");//通知对方摄像头状态已切换
                                }
                            }
                        }
                    }
                }
            }
        } else if (id == R.id.ll_incall_change) {
            if (LinphoneManager.getLc() == null) {
            } else {
                if (mIsVoiceAnswerFalg) {
                    ll_incall_change.setSelected(false);
                } else {
                    changeCamera();
                }
            }
        } else if (id == R.id.ll_incall_mute) {
            if (LinphoneManager.getLc() == null) {
            } else {
                boolean isMicMuted = iv_incall_mute.isSelected();
                // The mute button's selected state is treated as mic muted; each click flips both
                // the core and the button together.
                if (isMicMuted) {
                    //打开麦克风
                    LinphoneManager.getLc().muteMic(false);
                    iv_incall_mute.setSelected(false);
                } else {
                    //关闭麦克风
                    LinphoneManager.getLc().muteMic(true);
                    iv_incall_mute.setSelected(true);
                }
            }
        }
    }

    /**
     * Moves to the next camera in turn: with two cameras and device 1, (1 + 1) % 2 = 0. With no
     * cameras the modulo divides by zero, and the ArithmeticException is caught and logged before
     * the device changes. After switching, the call is updated and the preview surface is attached
     * again.
     */
    private void changeCamera() {
        try {
            int camId = LinphoneManager.getLc().getVideoDevice();
            camId = (camId + 1) % AndroidCameraConfiguration.retrieveCameras().length;
            LinphoneManager.getLc().setVideoDevice(camId);
            CallManager.getInstance().updateCall();

            if (sv_incall_videoCaptureSurface != null) {
                LinphoneManager.getLc().setPreviewWindow(sv_incall_videoCaptureSurface);
            }

        } catch (ArithmeticException ae) {
            TalkbackLog.e(TAG,"Cannot swtich camera : no camera");
        }
    }

    /**
     * Runs once per call, guarded by isHangup. It clears the answer state and the no-answer
     * timeout, ends the current call when there is one, and reports the hangup to the server as
     * type 2 with reason "hangUp". The screen closes later, from the report reply or the call
     * release. Neither parameter is read.
     */
    private void hangUp(int index,String mPara) {
        if (!isHangup) {
            isAnswered = false;
            isHangup = true;
            curCallTime = 0;
            if (mHandler.hasMessages(MSG_INCALL_TIME_OUT)) {
                mHandler.removeMessages(MSG_INCALL_TIME_OUT);
            }

            LinphoneCore lc = LinphoneManager.getLc();
            // With no core or no current call, only the server report is sent.
            if (lc == null || lc.getCurrentCall() == null) {
            } else {
                lc.terminateCall(lc.getCurrentCall());
            }
            noticeServiceHangupCall(getInstance(),mCurCallId,2,"hangUp");
        }
    }

    /**
     * Sends the hangup report on an io thread and handles the reply on the main thread. For this
     * screen's call, success, failure and error all reset the timer and the global calling flag,
     * then finish the screen at most once through finishFlag. The reply to a busy report for
     * another call (from CallMessageReceiver) leaves this call on.
     */
    private void noticeServiceHangupCall(Context ctx, String callId, int type, String reason) {
        mIncallTalkBackService.callShutdown(new MerchantHangupReqeuest(callId,type,reason))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CHttpBaseAction<BaseResponse>(ctx) {
                               @Override
                               public void onSuccessedCall(BaseResponse response) {
                                   TalkbackLog.i(TAG,"noticeServiceHangupCall  onSuccessedCall response:"+response.toString());
                                   if (!TextUtils.equals(mCurCallId, callId)) {
                                       return;
                                   }
                                   curCallTime = 0;
                                   TalkBackApi.mIsCalling = false;
                                   if (!finishFlag) {
                                       finishFlag = true;
                                       mHandler.sendEmptyMessage(MSG_CANCEL_NOTE);
                                   }
                               }

                               @Override
                               public void onFailedCall(BaseResponse response) {
                                   TalkbackLog.i(TAG,"noticeServiceHangupCall  onFailedCall response:"+response.toString());
                                   if (!TextUtils.equals(mCurCallId, callId)) {
                                       return;
                                   }
                                   curCallTime = 0;
                                   TalkBackApi.mIsCalling = false;
                                   if (!finishFlag) {
                                       finishFlag = true;
                                       mHandler.sendEmptyMessage(MSG_CANCEL_NOTE);
                                   }
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (!TextUtils.equals(mCurCallId, callId)) {
                                    return;
                                }
                                curCallTime = 0;
                                TalkBackApi.mIsCalling = false;
                                if (!finishFlag) {
                                    finishFlag = true;
                                    mHandler.sendEmptyMessage(MSG_CANCEL_NOTE);
                                }
                                throwable.printStackTrace();
                            }
                        });

    }

    /**
     * Returns the cached static window, or builds one over the current remote and preview
     * surfaces. The window's callbacks hand each surface to the core when it is ready and detach
     * it when it is destroyed.
     */
    private  AndroidVideoWindowImpl getVideoWindowImpl() {
        if (androidVideoWindowImpl != null) {
            return androidVideoWindowImpl;
        } else {
            TalkbackLog.i(TAG,"getVideoWindowImpl in" );
            androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, sv_incall_videoCaptureSurface,
                    new AndroidVideoWindowImpl.VideoWindowListener() {
                        @Override
                        public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                            // 远端视频显示，将此接口传给SDK，用来显示远端视频
                            LinphoneManager.getLc().setVideoWindow(vw);
                            // The rendering surface the window reports replaces mVideoView, so
                            // later visibility changes apply to the surface actually drawn into.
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
                            // 本地视频显示，将此接口传给SDK，用来显示本地视频
                            sv_incall_videoCaptureSurface = surface;
                            LinphoneManager.getLc().setPreviewWindow(sv_incall_videoCaptureSurface);
                        }

                        @Override
                        public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                            // 释放接收本地视频的图像
                            LinphoneManager.getLc().setPreviewWindow(null);
                        }
                    });
            TalkbackLog.i(TAG,"getVideoWindowImpl out");
            return  androidVideoWindowImpl;
        }
    }

    /**
     * Stops the ring and the timeout and records the answer mode. If the core exists, it sets up
     * both surfaces, the listener and the video window, lays out video or voice, then dials
     * callAccount with the preferences set for this call and starts the one-second timer. Without
     * a core it shows a toast, waits 2 s on this thread and closes.
     */
    private void answer(Boolean isVideoCallFlag) {
        closeRing();
        if (mHandler.hasMessages(MSG_INCALL_TIME_OUT)) {
            mHandler.removeMessages(MSG_INCALL_TIME_OUT);
        }
        TalkbackLog.i(TAG, "answer 111 isAnswered = " + isAnswered );
        isAnswered = true;
        mIsVoiceAnswerFalg = !isVideoCallFlag;
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            //需要在接听电话的时候显示视频surface view
            mVideoView = (GL2JNIView) vs_incall_videoSurface.inflate().findViewById(R.id.video_suface_GV);
            findViewById(R.id.vs_incall_videoSurface);
            findViewById(R.id.vs_videoSurface_after_inflate);
            TalkbackLog.i(TAG, "answer 111 sv_incall_videoCaptureSurface VISIBLE");
            sv_incall_videoCaptureSurface.setVisibility(View.VISIBLE);
            sv_incall_videoCaptureSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            TalkbackLog.i(TAG, "answer 111 sv_incall_videoCaptureSurface fixZOrder");
            // Layer order is set right after both surfaces exist and before the video window is
            // attached.
            fixZOrder(mVideoView,sv_incall_videoCaptureSurface);
            // The listener is added before dialing below, so the first states of the new call,
            // such as OutgoingInit, reach it.
            lc.addListener(mListener);

            // 视频窗口分为 远程视频窗口、本地视频窗口
            TalkbackLog.i(TAG, "answer 222 ");
            AndroidVideoWindowImpl vw = getVideoWindowImpl();
            if (vw != null) {
                synchronized (vw) {
                    TalkbackLog.i(TAG, "answer 222 ");
                    lc.setVideoWindow(vw);
                }
            }
            // Voice mode makes the timer write into tv_incall_type and keeps the controls visible.
            mIsInCallVoiceCall = !isVideoCallFlag;
            if (isVideoCallFlag) {
                mVideoView.setVisibility(View.VISIBLE);
                TalkbackLog.i(TAG, "answer isVideoCallFlag sv_incall_videoCaptureSurface VISIBLE");
                sv_incall_videoCaptureSurface.setVisibility(View.VISIBLE);
                rl_incall_info_vedio.setVisibility(View.VISIBLE);
                rl_incall_info_audio.setVisibility(View.GONE);
                rl_incall_bottom.setVisibility(View.GONE);
                rl_incall_bottom_answer.setVisibility(View.VISIBLE);
                iv_incall_camera.setSelected(false);
            } else {
                mVideoView.setVisibility(View.GONE);
                TalkbackLog.i( TAG,"answer !isVideoCallFlag sv_incall_videoCaptureSurface VISIBLE");
                sv_incall_videoCaptureSurface.setVisibility(View.GONE);
                rl_incall_info_vedio.setVisibility(View.GONE);
                rl_incall_info_audio.setVisibility(View.VISIBLE);
                rl_incall_bottom.setVisibility(View.GONE);
                rl_incall_bottom_answer.setVisibility(View.VISIBLE);
                iv_incall_camera.setSelected(true);
            }
            tv_incall_name_vedio.setText(sourceName);


            iv_incall_mute.setSelected(false);

            // The camera button ends up selected whenever this phone has camera permission,
            // replacing the state set in either branch above.
            if (mInCallAllPrmFlag || mInCallCamerPrmFlag) {
                iv_incall_camera.setSelected(true);
            } else {
                iv_incall_camera.setSelected(false);
            }
            iv_incall_speaker.setSelected(true);
            TalkbackLog.i(TAG, "answer 333 ");
            LinphoneManager.getInstance().stopRinging();
            LinphonePreferences pref = LinphonePreferences.instance();
            // Account 0 becomes the default, and its display name is the call id for this call.
            pref.setDefaultAccount(0);
            TalkbackLog.i(TAG, "answer 444 ");
            pref.setAccountDisplayName(0,callId);
            TalkbackLog.i(TAG, "answer 555 isVideoCallFlag:"+isVideoCallFlag);
            // Whether the outgoing call starts with video follows the button pressed: answer(true)
            // for video, answer(false) for voice.
            pref.setInitiateVideoCall(isVideoCallFlag);
            TalkbackLog.i(TAG, "answer callAccount:"+callAccount);
            // Answering means dialling: the call goes out to callAccount with callId passed along.
            LinphoneManager.getInstance().newOutgoingCall(callAccount, callId);
            TalkbackLog.i(TAG, "answer 666 ");
            // First timer tick after 1 s. Each tick then schedules the next while isAnswered
            // holds.
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
            if (mHandler.hasMessages(MSG_HANGUP)) {
                mHandler.removeMessages(MSG_HANGUP);
            }
        } else {
            // With no core, the screen closes without dialling or reporting a hangup.
            Toast.makeText(this,"当前网络不稳定，对讲正在接通中",Toast.LENGTH_LONG).show();
            TalkBackHelper.stopVoice();
            SystemClock.sleep(2000);
            this.finish();
        }
    }

    /**
     * Mutes the mic when the mute button is selected. It runs when streams start or restart.
     */
    private void toggleMicro() {
        LinphoneManager.getLc().muteMic(iv_incall_mute.isSelected());
    }

    /**
     * Turns the speaker on when the speaker button is selected. It runs when streams start or
     * restart.
     */
    private void toggleSpeaker() {
        LinphoneManager.getLc().enableSpeaker(iv_incall_speaker.isSelected());
    }

    /**
     * Makes this the current instance again. Once answered, it reattaches the listener, resumes
     * the GL view and hands the video window back to the core, undoing onPause.
     */
    @Override
    public void onResume() {
        TalkbackLog.i(TAG, "InCallActivity onResume in");
        instance = this;
        super.onResume();
        if (isInitView) {
            refreshUI();
        }
        if (isAnswered) {
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                lc.addListener(mListener);
            }
            if(mVideoView != null) {
                ((GLSurfaceView)mVideoView).onResume();
            }
            if (androidVideoWindowImpl != null) {
                synchronized (androidVideoWindowImpl) {
                    LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
                }
            }

        }
        TalkbackLog.i(TAG, "InCallActivity onResume out");
    }
    /**
     * Detaches the listener and the video window and pauses the GL view, so no core callback or
     * rendering reaches the screen while it is hidden. It also clears instance.
     */
    @Override
    public void onPause() {
        TalkbackLog.i(TAG, "InCallActivity onPause in");
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.removeListener(mListener);
        }
        if (androidVideoWindowImpl != null) {
            synchronized (androidVideoWindowImpl) {
                LinphoneManager.getLc().setVideoWindow(null);
            }
        }
        if(mVideoView != null) {
            ((GLSurfaceView)mVideoView).onPause();
        }
        instance = null;

        TalkbackLog.i(TAG, "InCallActivity onPause out");
        super.onPause();
    }

    /**
     * Stops the one-second tick and any ring, and clears isInitView, so later onResume and
     * MSG_INIT_LINPHONE_INFO calls skip refreshUI.
     */
    @Override
    public void onStop() {
        if (mHandler.hasMessages(MSG_HANGUP)) {
            mHandler.removeMessages(MSG_HANGUP);
        }
        mHandler.removeMessages(MSG_UPDATE_TIME);
        if (LinphoneManager.getInstance() != null) {
            LinphoneManager.getInstance().stopRinging();
        }
        isInitView = false;
        instance = null;
        super.onStop();
    }


    /**
     * Back closes the screen through finish() without reporting a hangup here, and the
     * notification is cleared once more.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelNotification();
    }

    /**
     * Single handler for every message this screen posts to itself, including the delayed camera
     * updates and the timeout. onDestroy sets it to null after removing the pending messages it
     * names.
     */
    public Handler mHandler = new MyHandler(this);

    /**
     * Runs each message on the main thread and reaches the activity through getObj(). Static
     * fields such as mVideoView are read directly.
     */
    public  static class MyHandler extends SafeHandler<InCallActivity> {
        public MyHandler(InCallActivity mAty) {
            super(mAty);
        }
        @Override
        public void handlerMessageAction(Message msg) {
            switch (msg.what) {
                case MSG_HANGUP:
                    getObj().hangUp(HANG_UP_INDEX, null);
                    break;
                case MSG_ANSWER:
                    getObj().answer(true);
                    break;
                case MSG_CANCEL_NOTE:
                    //电话结束
                    TalkbackLog.i(TAG, "MSG_CANCEL_NOTE");
                    getObj().finish();
                    break;
                // Ticks only while answered, writing the seconds into the video or voice time
                // label.
                case MSG_UPDATE_TIME:
                    //刷新通话时间
                    if (getObj().isAnswered) {
                        curCallTime++;
                        if (!mIsInCallVoiceCall) {
                            TalkBackHelper.refreshTime(curCallTime, getObj().tv_incall_time_vedio);
                        } else {
                            TalkBackHelper.refreshTime(curCallTime, getObj().tv_incall_type);
                        }

                        // Trace after a touch sets the count to 5: the next five ticks keep the
                        // controls shown while counting 4, 3, 2, 1, 0, and the sixth tick finds 0
                        // and hides them. In voice mode the bottom controls never hide.
                        if (mInCallShowButtonCount > 0) {
                            mInCallShowButtonFlag = true;
                            mInCallShowButtonCount--;
                        } else {
                            mInCallShowButtonFlag = false;
                        }
                        TalkbackLog.i(TAG, "MSG_UPDATE_TIME mIsInCallVoiceCall:" + mIsInCallVoiceCall +" mInCallShowButtonFlag:" + mInCallShowButtonFlag);
                        if (mIsInCallVoiceCall || mInCallShowButtonFlag) {
                            getObj().rl_incall_bottom_answer.setVisibility(View.VISIBLE);
                            if (!mIsInCallVoiceCall) {
                                getObj().rl_incall_info_vedio.setVisibility(View.VISIBLE);
                            }
                        } else {
                            getObj().rl_incall_bottom_answer.setVisibility(View.GONE);
                            getObj().rl_incall_info_vedio.setVisibility(View.GONE);
                        }
                        // Removing before re-sending keeps a single pending tick, even if another
                        // one was queued.
                        removeMessages(MSG_UPDATE_TIME);
                        sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
                    }
                    break;
                // Sent when the peer has no camera permission and this phone has one. The local
                // preview fills the screen and the remote view is hidden.
                case MSG_NOTIFY_SHOW_FULL_CAPTURE:
                    //显示自己的视屏画面全屏
                    getObj().rl_incall_info_vedio.setVisibility(View.VISIBLE);
                    getObj().rl_incall_info_audio.setVisibility(View.GONE);
                    mVideoView.setVisibility(View.INVISIBLE);
                    sv_incall_videoCaptureSurface.setVisibility(View.VISIBLE);
                    TalkbackLog.i(TAG, "textReceived camera_close showFullScreen sv_incall_videoCaptureSurface");
                    TalkBackHelper.showFullScreen(sv_incall_videoCaptureSurface);

                    break;
                // Sent when neither side can show video. It detaches rendering and shows the
                // peer's avatar and name on the voice page.
                case MSG_NOTIFY_SHOW_VOICE_PAGE:
                    //显示用户图片
                    mIsInCallVoiceCall = true;
                    if (androidVideoWindowImpl != null) {
                        synchronized (androidVideoWindowImpl) {
                            LinphoneManager.getLc().setVideoWindow(null);
                        }
                    }
                    if (mVideoView != null) {
                        ((GLSurfaceView) mVideoView).onPause();
                    }

                    mVideoView.setVisibility(View.INVISIBLE);
                    TalkbackLog.i(TAG, "textReceived camera_close GONE sv_incall_videoCaptureSurface");
                    sv_incall_videoCaptureSurface.setVisibility(View.GONE);
                    getObj().rl_incall_info_vedio.setVisibility(View.GONE);
                    getObj().rl_incall_info_audio.setVisibility(View.VISIBLE);

                    //如果有人名和头像，则使用头像，没人名和头像则用默认头像
                    if (getObj().imgUrlExist) {
                        ImageLoadHelper.loadImage(getObj(),getObj().iv_incall_img_load_audio,getObj().sourceTalkbackLogo);
                    } else {
                        getObj().iv_incall_img_load_audio.setImageResource(R.drawable.iv_default_image_owner);
                    }
                    getObj().tv_incall_name_audio.setText(getObj().sourceName);
                    getObj().tv_incall_hint.setVisibility(View.GONE);
                    break;
                case MSG_LOAD_VIEW_SURFACE:
                    TalkbackLog.i(TAG, "MSG_LOAD_VIEW_SURFACE in");

                    getObj().iv_incall_img_load_audio.setVisibility(View.GONE);

                    TalkbackLog.i(TAG, "MSG_LOAD_VIEW_SURFACE out");
                    break;
                // Runs when the SIP service reports it has started; it repeats what onResume does
                // so a call answered before start-up gets its listener and window.
                case MSG_INIT_LINPHONE_INFO:
                    TalkbackLog.i(TAG, "MSG_INIT_LINPHONE_INFO in isInitView:"+getObj().isInitView+" isAnswered:"+getObj().isAnswered);
                    if (getObj().isInitView) {
                        getObj().refreshUI();
                    }
                    if (getObj().isAnswered) {
                        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                        if (lc != null) {
                            lc.addListener(getObj().mListener);
                        }
                        if(mVideoView != null) {
                            ((GLSurfaceView)mVideoView).onResume();
                        }
                        if (androidVideoWindowImpl != null) {
                            synchronized (androidVideoWindowImpl) {
                                LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
                            }
                        }
                    }
                    break;
                // Switches to the voice page and marks voice mode for the timer and controls.
                case MSG_INCALL_IN_VOICE:
                    getObj().rl_incall_info_audio.setVisibility(View.VISIBLE);

                    //如果有人名和头像，则使用头像，没人名和头像则用默认头像
                    if (getObj().imgUrlExist) {
                        ImageLoadHelper.loadImage(getObj(),getObj().iv_incall_img_load_audio,getObj().sourceTalkbackLogo);
                    } else {
                        getObj().iv_incall_img_load_audio.setImageResource(R.drawable.iv_default_image_owner);
                    }

                    getObj().rl_incall_info_vedio.setVisibility(View.GONE);
                    mIsInCallVoiceCall = true;
                    break;
                // Switches back to the video info layout and leaves voice mode.
                case MSG_INCALL_IN_VIDEO:
                    getObj().rl_incall_info_vedio.setVisibility(View.VISIBLE);
                    getObj().rl_incall_info_audio.setVisibility(View.GONE);
                    mIsInCallVoiceCall = false;
                    break;
                // The peer toggled its camera, and remoteCameraOpenFlag still holds the state from
                // before the toggle. If it was on, the peer just turned it off: with this camera
                // on, the local preview fills the screen, otherwise the voice page shows. If it
                // was off, the peer just turned it on: remote video resumes, with the local
                // preview small when this camera is on.
                case MSG_OPERATING_CAMERA:
                    if (remoteCameraOpenFlag) {
                        if (getObj().iv_incall_camera.isSelected()) {
                            TalkBackHelper.showFullScreen(sv_incall_videoCaptureSurface);
                            if (androidVideoWindowImpl != null) {
                                synchronized (androidVideoWindowImpl) {
                                    LinphoneManager.getLc().setVideoWindow(null);
                                }
                            }
                            if (mVideoView != null) {
                                ((GLSurfaceView) mVideoView).onPause();
                            }
                            mVideoView.setVisibility(View.INVISIBLE);
                        } else {
                            if (androidVideoWindowImpl != null) {
                                synchronized (androidVideoWindowImpl) {
                                    LinphoneManager.getLc().setVideoWindow(null);
                                }
                            }
                            if (mVideoView != null) {
                                ((GLSurfaceView) mVideoView).onPause();
                            }
                            getObj().rl_incall_info_audio.setVisibility(View.VISIBLE);

                            //如果有人名和头像，则使用头像，没人名和头像则用默认头像
                            if (getObj().imgUrlExist) {
                                ImageLoadHelper.loadImage(getObj(),getObj().iv_incall_img_load_audio,getObj().sourceTalkbackLogo);
                            } else {
                                getObj().iv_incall_img_load_audio.setImageResource(R.drawable.iv_default_image_owner);
                            }

                            getObj().tv_incall_name_audio.setText(getObj().sourceName);
                            mIsInCallVoiceCall = true;
                            getObj().tv_incall_hint.setVisibility(View.GONE);
                            mVideoView.setVisibility(View.INVISIBLE);
                            sv_incall_videoCaptureSurface.setVisibility(View.GONE);
                            getObj().rl_incall_info_vedio.setVisibility(View.GONE);
                        }

                    } else {//原先看不了，别人先关了，又自己打开了
                        mIsInCallVoiceCall = false;
                        if (getObj().iv_incall_camera.isSelected()) {
                            TalkBackHelper.showSmallVedio(getObj(), sv_incall_videoCaptureSurface);
                            sv_incall_videoCaptureSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                            getObj().fixZOrder(mVideoView,sv_incall_videoCaptureSurface);
                            mVideoView.setVisibility(View.VISIBLE);
                            if (mVideoView != null) {
                                ((GLSurfaceView) mVideoView).onResume();
                            }
                            if (androidVideoWindowImpl != null) {
                                synchronized (androidVideoWindowImpl) {
                                    LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
                                }
                            }
                        } else {
                            getObj().rl_incall_info_vedio.setVisibility(View.VISIBLE);
                            getObj().rl_incall_info_audio.setVisibility(View.GONE);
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

                    // After the layout change the flag is flipped and a toast tells the user
                    // whether the peer turned its camera off or on.
                    if (remoteCameraOpenFlag) {
                        Toast.makeText(getObj(), getObj().getResources().getText(R.string.talkback_other_close_camera), Toast.LENGTH_LONG).show();
                        remoteCameraOpenFlag = false;
                    } else {
                        Toast.makeText(getObj(), getObj().getResources().getText(R.string.talkback_other_open_camera), Toast.LENGTH_LONG).show();
                        remoteCameraOpenFlag = true;
                    }
                    break;
                // Nobody answered within 60 s: ringing stops and the call is hung up and reported.
                case MSG_INCALL_TIME_OUT:
                    TalkBackHelper.stopVoice();
                    LinphoneManager.getInstance().stopRinging();
                    getObj().hangUp(HANG_UP_INDEX, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears the static surfaces and releases the video window so the next screen starts fresh. It
     * removes the handler messages named here, unregisters the phone listener and the receiver,
     * closes the cache, and stops the service without logout if it is running.
     */
    @Override
    public void onDestroy() {
        sv_incall_videoCaptureSurface = null;
        if(mVideoView != null) {
            mVideoView.setOnTouchListener(null);
            mVideoView = null;
        }
        if (androidVideoWindowImpl != null) {
            androidVideoWindowImpl.release();
            androidVideoWindowImpl = null;
        }
        if (mHandler!= null && mHandler.hasMessages(MSG_HANGUP)) {
            mHandler.removeMessages(MSG_HANGUP);
        }
        TalkBackApi.mIsCalling = false;
        // Clears the callback only while it is still the one this screen registered, so a newer
        // screen's callback stays in place.
        if (TalkBackApi.getInstance(this).getNoticeServiceHangupCallBack() == mNoticeCallBack) {
            TalkBackApi.getInstance(this).addNoticeServiceHangupCallBack(null);
        }
        mInCallRemoteCamerFlag = true;
        if (mHandler.hasMessages(MSG_INCALL_TIME_OUT)) {
            mHandler.removeMessages(MSG_INCALL_TIME_OUT);
        }
        // Later sends through mHandler need the handler, so nothing should post once it is null
        // here.
        mHandler = null;
        if (mPhoneListener != null) {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
            telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }
        cancelNotification();
        unregisteBroadcast();
        if (mHttpCache != null) {
            try {
                mHttpCache.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (Utils.isRunningService(this,LinphoneService.class)) {
            TalkBackApi.getInstance(this).stopTalkBackServiceNoNeedLogout();
        }
        super.onDestroy();
    }

    /**
     * Index passed by every hangUp call in this class.
     */
    private static final int HANG_UP_INDEX = 0;

    /**
     * Set when the core reports Error and cleared on release; while set, release skips destroying
     * the chat room.
     */
    private volatile boolean mCallErrorFlag = false;
    private volatile boolean mInCallRemoteCamerFlag = true; //区别于远端手机有没有摄像头的权限，
    /**
     * Starts true and is cleared when the peer sends "camera_close". It decides which branch of
     * the camera click runs.
     */
    private volatile boolean mInCallRemoteCamerPrmFlag = true;//远端手机是否有摄像头权限


    @Override
    public void onPhoneRinging() {
    }

    /**
     * A regular phone call being answered or dialled hangs up the talkback and reports it to the
     * server.
     */
    @Override
    public void onPhoneOffHook() {
        hangUp(HANG_UP_INDEX,null);
    }

    @Override
    public void onPhoneHangup() {
    }

}
