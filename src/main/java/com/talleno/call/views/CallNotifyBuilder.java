/*
 * Wraps an already-posted notification so it can be cancelled later by its id.
 */
package com.talleno.call.views;

import android.app.NotificationManager;
import android.content.Context;

/**
 * 来电通知
 */
public class CallNotifyBuilder {

    /** 一条已发出的来电通知, release() 取消它 */
    public static class CallNotify {
        private final Context mContext;
        private final int mNotifyId;

        public CallNotify(Context context, int notifyId) {
            // Only the application context is held. release() cancels through NotificationManager
            // by the stored id, and cancelling an id that is already gone does nothing.
            mContext = context.getApplicationContext();
            mNotifyId = notifyId;
        }

        public void release() {
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(mNotifyId);
        }
    }
}
