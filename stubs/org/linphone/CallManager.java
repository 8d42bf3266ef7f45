// Stand-in for the linphone engine's call manager: re-sends the current call with its own parameters,
// e.g. after the video device changed.
package org.linphone;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class CallManager {

    private static final CallManager instance = new CallManager();

    public static CallManager getInstance() {
        return instance;
    }

    public void updateCall() {
        LinphoneCore lc = LinphoneManager.getLc();
        LinphoneCall call = lc == null ? null : lc.getCurrentCall();
        if (call != null) {
            lc.updateCall(call, null);
        }
    }
}
