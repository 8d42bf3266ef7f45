/*
 * Registers three native modules with each React instance: image upload, device id, and merchant
 * and call info; no view managers are registered.
 */
package com.talleno.shop.merchant.reactnative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.talleno.shop.merchant.reactnative.module.FetchInfoFromJS;
import com.talleno.shop.merchant.reactnative.module.ImageUpload;
import com.talleno.shop.merchant.reactnative.module.ImeiModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 注册给 JS 调用的原生模块
 */
public class ShopMerchantReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new list and new module instances bound to the given context, so
        // modules are never shared between contexts.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ImageUpload(reactContext));
        modules.add(new ImeiModule(reactContext));
        modules.add(new FetchInfoFromJS(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list means no native views are exported, so JS can use only the views other
        // packages provide.
        return Collections.emptyList();
    }
}
