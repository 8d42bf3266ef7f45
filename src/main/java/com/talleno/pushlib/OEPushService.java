/*
 * Keeps a persistent push connection running as a sticky service. onStartCommand reads a request
 * code and runs start or end under a class-wide lock, because the PushProxy is held in a static
 * field. Start takes the PushConfig from the intent or, failing that, from ACache, lazily builds
 * the PushProxy and connects it. Its state listener switches EmergencyHelper and a WatchDog on or
 * off. End and onDestroy both tear down the proxy and the watchdog; end also drops the cached
 * config and resets the cached registration flag.
 */
package com.talleno.pushlib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.talleno.pushlib.core.PushProxy;
import com.talleno.pushlib.core.PushUtils;
import com.talleno.pushlib.core.detect.EmergencyHelper;
import com.talleno.pushlib.core.detect.WatchDog;
import com.talleno.pushlib.inject.InjectHelper;
import com.talleno.pushlib.model.PushConfig;
import com.talleno.talkback.LinphoneService;
import com.talleno.talkback.api.TalkBackApi;
import com.torsano.lib.helper.ACache;
import com.torsano.lib.helper.Utils;

/**
 * push服务
 */

public class OEPushService extends Service{
    /**
     * On a start request this key carries the serializable PushConfig; endPushService reads the
     * same key as a boolean login flag.
     */
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_REQUEST = "request";
    /**
     * ACache key for the boolean registration flag, read by getLinphoneState and set to false by
     * endPushService.
     */
    public static final String KEY_IS_REGISTE = "key_linphone_registe"; // 节点是否注册
    /**
     * ACache key for the last start config, so a start without a config in the intent reuses it;
     * endPushService removes it.
     */
    public final String KEY_PUSH_CONFIG = "key_push_start_config";

    /**
     * Static, so it is shared by every instance of the service; getPushProxy builds a new one only
     * while this is null.
     */
    private static PushProxy mPushProxy;
    public static final String ACTION_PUSH = "com.talleno.service.PUSH";
    private WatchDog mWatchDog;
    /**
     * On an emergency retry, the proxy's retry count is reset and the connection is started again;
     * once the proxy has been cleared to null the retry does nothing.
     */
    private EmergencyHelper mEmergencyHelper = new EmergencyHelper(this)
            .setOnRetryListener(new EmergencyHelper.OnRetryListener() {
                @Override
                public void onRectry() {
                    if (mPushProxy != null) {
                        mPushProxy.resetRetryCount();
                        mPushProxy.startPersistentConnection();
                    }
                }
            });

    /**
     * Becomes true at the end of arousePushService and false at the start of endPushService;
     * compateLinphone compares it with needLogin.
     */
    private boolean isServiceAlive = false; //service是否存活，每次开启和销毁时，改变状态

    @Override
    public void onCreate() {
        super.onCreate();
        InjectHelper.getInjectGraph(this).inject(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start and end both read and replace the static mPushProxy, so they are serialized on the
        // class lock across instances.
        synchronized (OEPushService.class) {
            // A null intent, as when the system recreates a START_STICKY service, counts as a
            // start, so the cached config reconnects; REQUEST_SEND_REQUEST and unknown codes match
            // no case and do nothing.
            int request = intent == null ? REQUEST_START : intent.getIntExtra(EXTRA_REQUEST, REQUEST_START);
            switch (request) {
                case REQUEST_START:
                    PushUtils.log("onStartCommand REQUEST_START " + this.hashCode());
                    arousePushService(intent);
                    break;
                case REQUEST_END:
                    PushUtils.log("onStartCommand REQUEST_END " + this.hashCode());
                    endPushService(intent);
                    break;
            }
            return Service.START_STICKY;
        }
    }

    private void endPushService(Intent intent) {
        isServiceAlive = false;
        PushUtils.log("endPushService");
        if (mPushProxy != null) {
            PushUtils.log("endPushService clearPushProxy " + mPushProxy.hashCode());
            // The listener is detached before the connection ends, so no later state change
            // reaches this service's watchdog or emergency helper.
            mPushProxy.setStateListener(null);
            mPushProxy.endPersistentConnection();
            mPushProxy = null;
        }
        if (Utils.isRunningService(this, LinphoneService.class)) {
            TalkBackApi.getInstance(this).stopTalkBackServiceNoNeedLogout();
        }
        // The config is read before it is removed below; only when one was stored is the
        // registration flag reset to false.
        PushConfig config = (PushConfig) getACache().getAsObject(KEY_PUSH_CONFIG);
        if (config != null) {
            // A missing extra reads as false, and then compateLinphone is not called.
            boolean needLogin = intent.getBooleanExtra(EXTRA_CONFIG, false);
            if (needLogin) {
                compateLinphone(config.getPhoneNumber(), false, 1);
            }
            changeLinephoneState(false);
        }
        getACache().remove(KEY_PUSH_CONFIG);
        if (mWatchDog != null) {
            mWatchDog.stop(this);
        }

    }

    /**
     * Created lazily and needs mPushProxy to be non-null, since the check interval comes from its
     * config; with the default 260000 ms it checks every 260 s and notifies with ACTION_PUSH
     * limited to this package.
     */
    private WatchDog getWatchDog() {
        if (mWatchDog == null) {
            Intent intent = new Intent(ACTION_PUSH);
            intent.setPackage(getPackageName());
            mWatchDog = new WatchDog().setIntervalTime(mPushProxy.getPushConfig().getCheckAliveInterval()).setNotifyIntent(intent);
        }
        return mWatchDog;
    }

    private void arousePushService(Intent intent) {
        //1.启动服务
        //2.开启轮循服务
        PushConfig pushConfig = null;
        // A config in the intent wins and overwrites the cached one; otherwise the cached one is
        // used; with neither, the method returns and nothing starts.
        if (intent != null) {
            pushConfig = (PushConfig) intent.getSerializableExtra(EXTRA_CONFIG);
        }
        if (pushConfig == null) {
            pushConfig = (PushConfig) getACache().getAsObject(KEY_PUSH_CONFIG);
        } else {
            getACache().put(KEY_PUSH_CONFIG, pushConfig);
        }
        if (pushConfig == null) {
            PushUtils.log("pushConfig is empty");
            return;
        }
        // An existing proxy is reused as it is, so the config passed here only takes effect when
        // no proxy exists yet.
        PushProxy pushProxy = getPushProxy(pushConfig);
        pushProxy.startPersistentConnection();
        pushProxy.setStateListener(new PushProxy.OnStateChangeListener() {
            @Override
            public void onStateChanged(final PushProxy.PushState state) {
                PushUtils.log("onStateChanged " + state);
                // State 1 releases the emergency helper and stops the watchdog; state 2 applies
                // the helper and starts the watchdog; any other state is only logged.
                switch (state.state) {
                    case 1:
                        mEmergencyHelper.release();
                        getWatchDog().stop(OEPushService.this);
                        break;
                    case 2:
                        mEmergencyHelper.apply();
                        getWatchDog().watch(OEPushService.this);
                        break;
                }
            }
        });

        isServiceAlive = true;
        compateLinphone(pushConfig.getPhoneNumber(), true, 3);
    }

    private void compateLinphone(String account, boolean needLogin, int retry) {
        if (getLinphoneState() != needLogin && retry == 0 && isServiceAlive == needLogin) {
        }
    }

    /**
     * Defaults to false when nothing has been cached.
     */
    private boolean getLinphoneState() {
        return getACache().getAsBoolean(KEY_IS_REGISTE, false);
    }

    private void changeLinephoneState(boolean isRegiste) {
        getACache().put(KEY_IS_REGISTE, Boolean.valueOf(isRegiste));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        // Destroyed without REQUEST_END: the connection, its listener on this service, the network
        // watch and the watchdog go with it. The cached config stays for a later start.
        if (mPushProxy != null) {
            mPushProxy.setStateListener(null);
            mPushProxy.endPersistentConnection();
            mPushProxy = null;
        }
        mEmergencyHelper.release();
        if (mWatchDog != null) {
            mWatchDog.stop(this);
        }
        super.onDestroy();
    }

    /**
     * ACache.get is called on each use, with this service as the Context.
     */
    private ACache getACache() {
        return ACache.get(this);
    }

    private PushProxy getPushProxy(PushConfig pushConfig){
        if(mPushProxy == null){
            PushUtils.log("create PushProxy");
            mPushProxy = new PushProxy(this,pushConfig);
        }
        return mPushProxy;
    }

    /**
     * Request codes read from EXTRA_REQUEST; onStartCommand handles only START and END.
     */
    public static final int REQUEST_START = 1;
    public static final int REQUEST_END = 2;
    public static final int REQUEST_SEND_REQUEST = 3;
}
