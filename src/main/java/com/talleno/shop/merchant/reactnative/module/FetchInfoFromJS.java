/*
 * Exposes two methods to JavaScript. One passes the merchant's id and phone number to MainActivity
 * to start the push service. The other records the shopper to call and asks MainActivity to start
 * the outgoing call. The shopper is kept in a static field, so it outlives the module instance and
 * getCallUserInfo can read it.
 */
package com.talleno.shop.merchant.reactnative.module;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.talleno.shop.merchant.MainActivity;
import com.talleno.shop.merchant.talkback.tools.CallUserInfo;
import com.talleno.shop.merchant.talkback.tools.MerchantInfo;
import com.talleno.shop.merchant.talkback.tools.TalkbackLog;

/**
 * JS 传入商户信息和要呼叫的用户
 */
public class FetchInfoFromJS extends ReactContextBaseJavaModule {

    private static final String TAG = FetchInfoFromJS.class.getSimpleName();

    // The shopper of the last callUser; OutCallActivity reads it when it opens.
    private static CallUserInfo mCallUserInfo = null;

    public FetchInfoFromJS(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS reaches the module by this name, so changing it breaks the JS calls.
        return "FetchInfoFromJS";
    }

    public static CallUserInfo getCallUserInfo() {
        return mCallUserInfo;
    }

    //启动推送服务
    @ReactMethod
    public void startPushService(String xid, String phoneNumber) {
        TalkbackLog.i(TAG, "startPushService xid:" + xid + " phoneNumber:" + phoneNumber);
        // startPushSevice is static on MainActivity, so this works without holding any activity.
        MainActivity.startPushSevice(new MerchantInfo(xid, phoneNumber));
    }

    //呼叫用户
    @ReactMethod
    public void callUser(double shopId, String userId, String userName, String url) {
        // shopId is a double because JS numbers cross the bridge as doubles. The field is replaced
        // before the call starts, so the outgoing screen reads this shopper rather than the
        // previous one.
        mCallUserInfo = new CallUserInfo(shopId, userId, userName, url);
        MainActivity.startOutCallUser(mCallUserInfo);
    }
}
