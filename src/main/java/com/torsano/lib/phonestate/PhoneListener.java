/*
 * Turns Android call-state changes into calls on every IPhoneStateListener added through
 * addListener: ringing, off-hook and idle each map to one callback, with idle reported as a
 * hang-up.
 */
package com.torsano.lib.phonestate;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 电话状态监听，分发给所有 IPhoneStateListener
 */
public class PhoneListener extends PhoneStateListener {
    /**
     * Kept in the order added; a listener added twice is called twice.
     */
    private final List<IPhoneStateListener> mListeners = new ArrayList<>();

    public void addListener(IPhoneStateListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Iterates over a copy, so a listener that calls addListener from its callback cannot
        // cause a ConcurrentModificationException. A state outside the three cases calls nothing.
        for (IPhoneStateListener listener : new ArrayList<>(mListeners)) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    listener.onPhoneRinging();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    listener.onPhoneOffHook();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    listener.onPhoneHangup();
                    break;
            }
        }
    }
}
