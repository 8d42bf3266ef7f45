// Stand-in for React Native's ReactActivity: the JS UI can't run on a JVM, so it shows a plain view
// with the component name and keeps the React context's current activity up to date.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {

    private ReactApplicationContext mReactContext;

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactInstanceManager manager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        mReactContext = manager.getCurrentReactContext();
        mReactContext.setCurrentActivity(this);
        TextView view = new TextView(this);
        view.setText(getMainComponentName());
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mReactContext.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReactContext.getCurrentActivity() == this) {
            mReactContext.setCurrentActivity(null);
        }
    }
}
