// Stand-in for a linphone chat room with the call's peer: a sent text lands in the far end's inbox.
package org.linphone.core;

import java.util.List;

public class LinphoneChatRoom {

    private final List<String> mFarEndInbox;
    private volatile boolean mDestroyed;

    public LinphoneChatRoom(List<String> farEndInbox) {
        mFarEndInbox = farEndInbox;
    }

    public void sendMessage(String message) {
        synchronized (mFarEndInbox) {
            mFarEndInbox.add(message);
        }
    }

    public void destroy() {
        mDestroyed = true;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }
}
