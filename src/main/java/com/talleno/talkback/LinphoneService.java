/*
 * Android service whose lifetime holds the linphone core. onCreate starts the core, registers the
 * account with the host saved at that moment, and then sets the ready flag and runs the start
 * callback, in that order. onDestroy clears the flag before destroying the core.
 */
package com.talleno.talkback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talleno.talkback.api.TalkBackApi;
import com.talleno.talkback.utils.SettingsUtils;

import org.linphone.LinphoneManager;

/**
 * 对讲服务：启动 linphone core，按 SettingsUtils 的 SIP 服务器注册 TalkBackApi 的账号，就绪后回调
 * LinphoneServiceStartCallBack；销毁时停止 core。
 */
public class LinphoneService extends Service {

    /**
     * volatile, so threads other than the main thread see the current value through isReady.
     */
    private static volatile boolean ready = false;

    public static boolean isReady() {
        return ready;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinphoneManager.createAndStart();
        TalkBackApi api = TalkBackApi.getInstance(this);
        // The account name is passed as both user and password, and the host is read from prefs
        // now; SIP settings saved later take effect only when the account is registered again.
        api.saveCreatedAccount(api.getAccount(), api.getAccount(), SettingsUtils.getLinPhoneHost(this));
        // Set after registration and before the callback, so the callback already sees isReady
        // return true.
        ready = true;
        if (api.getLinphoneServiceStartCallBack() != null) {
            api.getLinphoneServiceStartCallBack().doRegiste();
        }
    }

    @Override
    public void onDestroy() {
        ready = false;
        LinphoneManager.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }
}
