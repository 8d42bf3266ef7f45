/*
 * Process-wide singleton that holds the SIP account name and two callback slots, and starts or
 * stops LinphoneService. setAccount should run before startTalkBackService, because
 * LinphoneService.onCreate registers whatever getAccount returns and then calls the start
 * callback. saveCreatedAccount registers an account again on the core that is already running. The
 * hang-up callback slot is only stored here and handed back through its getter.
 */
package com.talleno.talkback.api;

import android.content.Context;
import android.content.Intent;

import com.talleno.talkback.LinphoneService;
import com.talleno.talkback.utils.SettingsUtils;

import org.linphone.LinphoneManager;

/**
 * 对讲入口：账号、LinphoneService 的启停、服务启动回调和挂断通知回调。
 */
public class TalkBackApi {

    /** 当前是否在通话（拨号）中 */
    public static boolean mIsCalling = false;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static TalkBackApi instance;

    /**
     * Holds the application context, so the singleton never keeps an activity alive.
     */
    private final Context mContext;
    private String mAccount;
    private LinphoneServiceStartCallBack mStartCallBack;
    private NoticeServiceHangupCallBack mNoticeServiceHangupCallBack;

    public interface LinphoneServiceStartCallBack {
        void doRegiste();
    }

    public interface NoticeServiceHangupCallBack {
        void notice(String callId, int type, String reason);
    }

    private TalkBackApi(Context context) {
        mContext = context;
    }

    public static synchronized TalkBackApi getInstance(Context context) {
        if (instance == null) {
            // The first caller's context decides; contexts passed to later calls are ignored.
            instance = new TalkBackApi(context.getApplicationContext());
        }
        return instance;
    }

    public TalkBackApi setAccount(String account) {
        mAccount = account;
        // Returns this so calls can be chained, for example setAccount(a).startTalkBackService().
        return this;
    }

    public String getAccount() {
        return mAccount;
    }

    public void startTalkBackService() {
        // Starting a service that is already running does not create it again, so onCreate and its
        // registration run only on the first start.
        mContext.startService(new Intent(mContext, LinphoneService.class));
    }

    /** 停止服务但不注销账号 */
    public void stopTalkBackServiceNoNeedLogout() {
        // stopService leads to LinphoneService.onDestroy, which destroys the core, while mAccount
        // keeps its value.
        mContext.stopService(new Intent(mContext, LinphoneService.class));
    }

    /** 服务启动完成后回调一次（后加的替换先加的） */
    public void addLinphoneServiceStartCallBack(LinphoneServiceStartCallBack callBack) {
        // Single slot: a new callback replaces the old one, and null clears it.
        mStartCallBack = callBack;
    }

    public LinphoneServiceStartCallBack getLinphoneServiceStartCallBack() {
        return mStartCallBack;
    }

    /** 在运行中的 core 上重新注册账号；host 为 "ip:port"，传输方式取自 SettingsUtils（stand-in 不做鉴权，不用密码） */
    public void saveCreatedAccount(String user, String password, String host) {
        // Overwrites mAccount with user, then registers user at host with the transport currently
        // saved in SettingsUtils.
        mAccount = user;
        LinphoneManager.getInstance().registerAccount(user, host, SettingsUtils.getLinphoneTransport(mContext));
    }

    public void addNoticeServiceHangupCallBack(NoticeServiceHangupCallBack callBack) {
        // Single slot, replaced by each call just like the start callback.
        mNoticeServiceHangupCallBack = callBack;
    }

    public NoticeServiceHangupCallBack getNoticeServiceHangupCallBack() {
        return mNoticeServiceHangupCallBack;
    }
}
