/*
 * Callbacks for the three phone call states: ringing, off-hook and hung up.
 */
package com.torsano.lib.phonestate;

public interface IPhoneStateListener {
    void onPhoneRinging();

    void onPhoneOffHook();

    void onPhoneHangup();
}
