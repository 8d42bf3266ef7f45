/*
 * Writes push-library messages to the Android log at info level under one tag.
 */
package com.talleno.pushlib.core;

import android.util.Log;

public class PushUtils {
    private static final String TAG = "OEPush";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
