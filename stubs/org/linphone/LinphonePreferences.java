// Stand-in for the linphone engine's preferences: default account, account display names and whether
// outgoing calls offer video.
package org.linphone;

import org.linphone.core.LinphoneCore;

import java.util.HashMap;
import java.util.Map;

public class LinphonePreferences {

    private static final LinphonePreferences instance = new LinphonePreferences();

    private int mDefaultAccount;
    private final Map<Integer, String> mDisplayNames = new HashMap<Integer, String>();
    private boolean mInitiateVideoCall;

    public static LinphonePreferences instance() {
        return instance;
    }

    public synchronized void setDefaultAccount(int n) {
        mDefaultAccount = n;
    }

    public synchronized int getDefaultAccountIndex() {
        return mDefaultAccount;
    }

    public synchronized void setAccountDisplayName(int n, String displayName) {
        mDisplayNames.put(n, displayName);
    }

    public synchronized String getAccountDisplayName(int n) {
        return mDisplayNames.get(n);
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
