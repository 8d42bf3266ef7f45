// Stand-in for React Native's ReactApplicationContext: no JS runtime behind it. It holds the native
// modules and the current activity; the device event emitter it gives keeps each emitted event,
// {eventName, data}, for the host playing the JS side to read (getEmittedEvents).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactApplicationContext extends ContextWrapper {

    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private final List<Object[]> mEmittedEvents = Collections.synchronizedList(new ArrayList<Object[]>());
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                @Override
                public void emit(String eventName, Object data) {
                    mEmittedEvents.add(new Object[]{eventName, data});
                }
            };
    private volatile Activity mCurrentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public void addNativeModules(List<NativeModule> modules) {
        mNativeModules.addAll(modules);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : mNativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    /** Only the device event emitter exists here. */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mEventEmitter);
    }

    public List<Object[]> getEmittedEvents() {
        return mEmittedEvents;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
