/*
 * Returns the fixed list of six Android permissions the intercom features need, covering camera,
 * audio, phone state, wifi, storage and wake lock.
 */
package com.talleno.shop.merchant.talkback.tools;

import android.Manifest;

/**
 * 对讲需要的权限
 */
public class TalkBackPermission {

    public static String[] getTalkBackAppPermission() {
        // Builds a new array on each call, so callers can change it without side effects.
        return new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WAKE_LOCK};
    }
}
