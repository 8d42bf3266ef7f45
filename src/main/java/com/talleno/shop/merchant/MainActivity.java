/*
 * Hosts the React Native screen named ShopMerchant and keeps the newest created instance in a
 * static field, so static helpers can start the push service, place outgoing talkback calls and
 * open the outgoing-call screen without holding an activity reference. onCreate sets up the HTTP
 * and config managers before the base class creates the React view, then shows the splash screen
 * and starts JPush. Pause and resume forward to JPush statistics.
 */
package com.talleno.shop.merchant;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.facebook.react.ReactActivity;
import com.talleno.pushlib.OEPushService;
import com.talleno.pushlib.model.PushConfig;
import com.talleno.shop.merchant.talkback.tools.CallUserInfo;
import com.talleno.shop.merchant.talkback.tools.MerchantInfo;
import com.talleno.shop.merchant.talkback.tools.TalkBackHelper;
import com.talleno.shop.merchant.talkback.tools.TalkbackLog;
import com.torsano.cnetwork.HttpManager;
import com.torsano.config.ConfigManager;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
    /**
     * Set in onCreate and never cleared, this is the Context that every static helper below uses;
     * startPushSevice returns without effect while it is still null.
     */
    private static MainActivity instance = null;

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "ShopMerchant";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both managers get the application context rather than the activity, and they are set up
        // before super.onCreate so they exist before the React view is created.
        instance = this;
        HttpManager.init(instance.getApplicationContext());
        ConfigManager.init((Application) instance.getApplicationContext());
        super.onCreate(savedInstanceState);
        SplashScreen.show(this);

        //极光推送初始化
        JPushInterface.init(this);
    }

    public static void startPushSevice(MerchantInfo info) {
        TalkbackLog.i("MainActivity", "startPushSevice in");
        if ((null == instance)
                || (null == info)) {
            return;
        }

        //启动推送服务
        Intent pushServiceIntent = new Intent(instance, OEPushService.class);
        // The request code and the config go as extras named "request" and "config"; the config
        // carries only the merchant's xid and phone number.
        pushServiceIntent.putExtra("request", OEPushService.REQUEST_START);
        PushConfig config = new PushConfig()
                .setXid(info.getXid())
                .setPhoneNumber(info.getPhoneNumber());
        pushServiceIntent.putExtra("config", config);
        TalkbackLog.i("MainActivity", "startPushSevice startService");
        instance.startService(pushServiceIntent);
    }

    //呼出用户对讲
    public static void startOutCallUser(CallUserInfo callUserInfo) {
        TalkbackLog.i("MainActivity", "startOutCallUser callUserInfo:" + callUserInfo.toString());
        TalkBackHelper.OutCallUser(instance, callUserInfo);
    }

    /**
     * 启动呼叫用户页面
     */
    public static void startOutCallActivity(boolean isOnLine) {
        Intent intent = new Intent("com.talleno.shop.merchant.talkback.OutCallActivity");
        intent.setClassName("com.talleno.shop.merchant", "com.talleno.shop.merchant.talkback.OutCallActivity");
        intent.setPackage(instance.getPackageName());
        // The online flag is passed as a boolean extra of the same name.
        intent.putExtra("isOnLine", isOnLine);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 极光推送统计
        JPushInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 极光推送统计
        JPushInterface.onResume(this);

    }
}
