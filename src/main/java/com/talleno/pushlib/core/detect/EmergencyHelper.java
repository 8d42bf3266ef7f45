/*
 * Watches connectivity after the push link is lost and calls the retry listener when an active
 * network is connected again. apply() registers one receiver and is ignored while one is
 * registered; release() unregisters it, after which apply() can register again.
 */
package com.talleno.pushlib.core.detect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 断线后监听网络, 网络重新连上时通知重连
 */
public class EmergencyHelper {
    private final Context mContext; // 构造时可能还没有base context, 只在apply/release里使用
    /**
     * Read when a broadcast arrives, so it may be set before or after apply().
     */
    private OnRetryListener mOnRetryListener;
    private BroadcastReceiver mNetReceiver;

    public EmergencyHelper(Context context) {
        mContext = context;
    }

    public EmergencyHelper setOnRetryListener(OnRetryListener listener) {
        mOnRetryListener = listener;
        return this;
    }

    public void apply() {
        if (mNetReceiver != null) {
            return;
        }
        mNetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isInitialStickyBroadcast()) {
                    return; // 注册时的粘性广播不算重新连上
                }
                NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                // Disconnect broadcasts also arrive here; only a connected active network triggers
                // a retry, and with no listener set nothing happens.
                if (info != null && info.isConnected() && mOnRetryListener != null) {
                    mOnRetryListener.onRectry();
                }
            }
        };
        mContext.registerReceiver(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void release() {
        if (mNetReceiver != null) {
            // Unregisters through the same context that registered; release() without apply() does
            // nothing.
            mContext.unregisterReceiver(mNetReceiver);
            mNetReceiver = null;
        }
    }

    public interface OnRetryListener {
        void onRectry();
    }
}
