/*
 * Asks an activity for one runtime permission, only when it is not already granted. Every request
 * uses code 100, so the activity's result callback can recognise it.
 */
package com.talleno.shop.merchant.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 权限申请工具
 */
public class PermissionUtil {
    private static final int REQUEST_CODE = 100;

    /**权限未授予时向activity申请*/
    public static void requestPermission(Activity activity, String permission) {
        // A null activity is ignored without error.
        if (activity == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
        }
    }
}
