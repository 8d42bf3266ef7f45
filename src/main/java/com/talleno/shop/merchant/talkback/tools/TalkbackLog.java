/*
 * Thin pass-through to android.util.Log at info, debug and error levels, giving intercom code one
 * place for logging.
 */
package com.talleno.shop.merchant.talkback.tools;

import android.util.Log;

/**
 * 对讲日志
 */
public class TalkbackLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
