/*
 * Acts as the app's ReactApplication: a single ReactNativeHost, created with the application,
 * supplies the React packages, including ShopMerchantReactPackage, which exposes the shop's native
 * modules to JavaScript.
 */
package com.talleno.shop.merchant;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.talleno.shop.merchant.reactnative.ShopMerchantReactPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is off, so the JS bundle is loaded from the app rather than from a
            // development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // These three packages are all the React instance receives; a native module not
            // created by one of them can't be found from JS.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new SplashScreenReactPackage(),
                    new ShopMerchantReactPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
