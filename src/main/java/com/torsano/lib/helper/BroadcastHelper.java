/*
 * Sends, registers and unregisters broadcast receivers either inside the process through
 * LocalBroadcastManager or through the Context. A static weak map records how each receiver was
 * registered, so unregisterReceiver needs no flag and undoes the same kind. Because the keys are
 * weak, receivers collected without being unregistered drop out of the map.
 */
package com.torsano.lib.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 广播工具：local=true 走 LocalBroadcastManager，否则走 Context 的广播
 */
public class BroadcastHelper {
    /** 记住每个receiver的注册方式，注销时按同样方式注销 */
    private static final Map<BroadcastReceiver, Boolean> sRegistered = new WeakHashMap<>();

    public static void sendBroadcast(Context context, Intent intent, boolean local) {
        if (local) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            context.sendBroadcast(intent);
        }
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean local) {
        if (local) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } else if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // Locked because WeakHashMap is not thread-safe.
        synchronized (sRegistered) {
            // Registering the same receiver again overwrites its recorded kind.
            sRegistered.put(receiver, local);
        }
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        Boolean local;
        synchronized (sRegistered) {
            // The entry is removed before unregistering, so a second call for the same receiver
            // finds nothing.
            local = sRegistered.remove(receiver);
        }
        // Unknown or already unregistered receivers are ignored rather than causing an exception
        // from the platform.
        if (local == null) {
            return;
        }
        if (local) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } else {
            context.unregisterReceiver(receiver);
        }
    }
}
