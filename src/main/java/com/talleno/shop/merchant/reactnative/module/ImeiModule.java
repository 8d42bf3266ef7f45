/*
 * Reads the device id from TelephonyManager when JavaScript asks and delivers it as an "imei"
 * device event instead of a return value. Each call ends by emitting one event, and the value is
 * empty when the permission is missing or reading fails.
 */
package com.talleno.shop.merchant.reactnative.module;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.talleno.shop.merchant.utils.PermissionUtil;

import org.linphone.mediastream.Log;

public class ImeiModule extends ReactContextBaseJavaModule {

    private static final String TAG = ImeiModule.class.getSimpleName();

    public ImeiModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ImeiModule";
    }

    @ReactMethod
    public void getImei(){
        String imei = "";
        TelephonyManager telephonyManager = (TelephonyManager) getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        try{
            // From API 23 READ_PHONE_STATE is a runtime permission, so it is checked first. When
            // it is missing, a permission request is started and this call emits an empty string,
            // leaving JavaScript to call again after the user grants it.
            if(Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    imei = telephonyManager.getDeviceId().trim();
                    Log.i(TAG,"读取手机状态权限打开,获取imei成功");

                } else {
                    PermissionUtil.requestPermission(getCurrentActivity(),Manifest.permission.READ_PHONE_STATE);
                    Log.i(TAG,"读取手机状态权限未打开");

                }
            }else {
                imei = telephonyManager.getDeviceId().trim();
            }
        }catch (Exception e){
            // Any exception, such as getDeviceId returning null before trim, still emits whatever
            // imei held, which is the empty string unless it was already set.
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(
                    "imei",imei);
            return;
        }
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(
                "imei",imei);

    }
}
