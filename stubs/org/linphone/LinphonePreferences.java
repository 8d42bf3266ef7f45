// Stand-in for the linphone engine's preferences: whether outgoing calls offer video. The default account
// and account display names are taken and not kept, as nothing here reads them.
package org.linphone;

import org.linphone.core.LinphoneCore;

public class LinphonePreferences {

    private static final LinphonePreferences instance = new LinphonePreferences();

    private boolean mInitiateVideoCall;

    public static LinphonePreferences instance() {
        return instance;
    }

    public void setDefaultAccount(int n) {
    }

    public void setAccountDisplayName(int n, String displayName) {
    }

    public synchronized void setInitiateVideoCall(boolean initiate) {
        mInitiateVideoCall = initiate;
    }

    public synchronized boolean shouldInitiateVideoCall() {
        return mInitiateVideoCall;
    }

    /** Video is on when the running core has it on. */
    public boolean isVideoEnabled() {
        LinphoneCore lc = LinphoneManager.getLc();
        return lc != null && lc.isVideoEnabled();
    }
}
