// Stand-in for React Native's ReactInstanceManager: no JS runtime; it makes one
// ReactApplicationContext and registers in it the native modules of every package.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {

    private final ReactApplicationContext mReactContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        mReactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            mReactContext.addNativeModules(reactPackage.createNativeModules(mReactContext));
        }
    }

    public ReactApplicationContext getCurrentReactContext() {
        return mReactContext;
    }
}
