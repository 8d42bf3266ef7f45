/*
 * Static helpers: check whether a given service class of this app is running, and show a short
 * toast, skipped when the context is null.
 */
package com.torsano.lib.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.Toast;

public class Utils {

    /** 本应用的某个Service是否在运行 */
    public static boolean isRunningService(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no limit on the list; since Android 8 it covers only the caller's
        // own services, which is enough for this check.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            // Both the class name and this app's package must match, so a class with the same name
            // in another app does not count.
            if (serviceClass.getName().equals(info.service.getClassName())
                    && context.getPackageName().equals(info.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static void showMsg(Context context, String msg) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
