/*
 * Stores the SIP server ip, port and transport code as strings in a private SharedPreferences
 * file, and builds the host string and transport name from them. The setters use apply, so other
 * readers in the same process see a new value at once while the disk write happens later.
 */
package com.talleno.talkback.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SIP 服务器设置（ip、端口、传输方式），保存在 SharedPreferences。
 * Transport type: "1" UDP, "0" TCP.
 */
public class SettingsUtils {

    private static final String PREFS = "talkback_settings";
    private static final String KEY_IP = "linphone_ip";
    private static final String KEY_PORT = "linphone_port";
    private static final String KEY_PROTYPE = "linphone_protype";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setLinPhoneIP(Context ctx, String ip) {
        prefs(ctx).edit().putString(KEY_IP, ip).apply();
    }

    public static void setLinPhonePort(Context ctx, String port) {
        prefs(ctx).edit().putString(KEY_PORT, port).apply();
    }

    public static void setLinphoneProtype(Context ctx, String protype) {
        prefs(ctx).edit().putString(KEY_PROTYPE, protype).apply();
    }

    /** "ip:port"，端口默认 SIP 的 5060 */
    public static String getLinPhoneHost(Context ctx) {
        // With no saved ip the host part is empty: nothing saved gives ":5060", while ip h and
        // port 5080 give "h:5080".
        return prefs(ctx).getString(KEY_IP, "") + ":" + prefs(ctx).getString(KEY_PORT, "5060");
    }

    /** "udp" or "tcp"，默认 UDP */
    public static String getLinphoneTransport(Context ctx) {
        // Only the exact code 0 selects tcp; 1, a missing value or any other code gives udp.
        return "0".equals(prefs(ctx).getString(KEY_PROTYPE, "1")) ? "tcp" : "udp";
    }
}
