/*
 * Holds one process-wide record of the ringing call: its notification and ringtone, replaced as a
 * pair, plus the set of call ids already seen. Every method locks the single instance, so callers
 * on different threads see one consistent state.
 */
package com.talleno.call.helper;

import com.talleno.call.views.CallNotifyBuilder;

import java.util.HashSet;
import java.util.Set;

/**
 * 来电提醒管理: 通知与铃声, 记录已处理的通话
 */
public class NoticeManager {
    private static NoticeManager sNoticeManager;
    private final Set<String> mHandledCallIds = new HashSet<>();
    private CallNotifyBuilder.CallNotify mCallNotify;
    private SystemRingtone mRingtone;

    public static synchronized NoticeManager getNoticeManager() {
        if (sNoticeManager == null) {
            sNoticeManager = new NoticeManager();
        }
        return sNoticeManager;
    }

    /** 第一次见到的callId返回true并记下, 已处理过的返回false */
    public synchronized boolean isHanldeCall(String callId) {
        return mHandledCallIds.add(callId);
    }

    public synchronized void setNotice(CallNotifyBuilder.CallNotify callNotify, SystemRingtone ringtone) {
        // The previous notification and ringtone are released first, so a new call never leaves
        // the old one ringing.
        stopNotice();
        mCallNotify = callNotify;
        mRingtone = ringtone;
    }

    public synchronized void stopRingtone() {
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
    }

    public synchronized void stopNotice() {
        if (mCallNotify != null) {
            mCallNotify.release();
            mCallNotify = null;
        }
        // Stopping the notice also stops the ringtone; stopRingtone alone leaves the notification
        // in place.
        stopRingtone();
    }
}
