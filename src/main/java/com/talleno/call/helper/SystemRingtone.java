/*
 * Plays and stops the device's default ringtone; only the application context is kept, so a passed
 * Activity is not retained.
 */
package com.talleno.call.helper;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * 播放系统默认来电铃声
 */
public class SystemRingtone {
    private final Context mContext;
    private Ringtone mRingtone;

    public SystemRingtone(Context context) {
        mContext = context.getApplicationContext();
    }

    public void playRingTone() {
        // If no ringtone resolves and getRingtone returns null, nothing plays and stop() does
        // nothing.
        mRingtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (mRingtone != null) {
            mRingtone.play();
        }
    }

    public void stop() {
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
    }
}
