// Stand-in for the linphone SIP/video engine's manager (the engine, camera and microphone can't be had here):
// holds the running core, the registered account, the ringing flag and one chat room, and moves the calls
// it places or accepts. The farEnd... methods play the other phone for the example and the tests.
package org.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;

import java.util.ArrayList;
import java.util.List;

public class LinphoneManager {

    private static final LinphoneManager instance = new LinphoneManager();

    private LinphoneCore mLc;
    private LinphoneChatRoom mChatRoom;
    private LinphoneAddress mAccount;
    private boolean mRinging;
    /** What the far end got over the chat room during the last call. */
    private final List<String> mFarEndTexts = new ArrayList<String>();

    public static LinphoneManager getInstance() {
        return instance;
    }

    /** Starts the core (once). */
    public static synchronized void createAndStart() {
        if (instance.mLc == null) {
            instance.mLc = new LinphoneCore();
        }
    }

    /** Stops the core: its calls, listeners and chat room go with it; the account stays. */
    public static synchronized void destroy() {
        instance.mLc = null;
        instance.mChatRoom = null;
        instance.mRinging = false;
    }

    public static synchronized LinphoneCore getLc() {
        return instance.mLc;
    }

    public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return getLc();
    }

    /** The chat room with the peer; a destroyed room is replaced by a new one. Null while the core is down. */
    public static synchronized LinphoneChatRoom getChatRoom() {
        if (instance.mLc == null) {
            return null;
        }
        if (instance.mChatRoom == null || instance.mChatRoom.isDestroyed()) {
            instance.mChatRoom = new LinphoneChatRoom(instance.mFarEndTexts);
        }
        return instance.mChatRoom;
    }

    /** Registers user@host (host is "ip:port"); the transport ("udp" / "tcp") is not used, as nothing goes on the wire. */
    public synchronized void registerAccount(String user, String host, String transport) {
        mAccount = new LinphoneAddress(user, host);
    }

    public synchronized LinphoneAddress getAccount() {
        return mAccount;
    }

    public synchronized void startRinging() {
        mRinging = true;
    }

    public synchronized void stopRinging() {
        mRinging = false;
    }

    public synchronized boolean isRinging() {
        return mRinging;
    }

    /** Calls account "to" at the registered host; video as the preferences ask and the core allows. OutgoingInit. */
    public LinphoneCall newOutgoingCall(String to, String displayName) {
        LinphoneCore lc = getLc();
        boolean video = LinphonePreferences.instance().shouldInitiateVideoCall() && lc.isVideoEnabled();
        LinphoneCall call = new LinphoneCall(false, new LinphoneAddress(to, getAccount().getDomain()), displayName,
                new LinphoneCallParams(video));
        clearFarEndTexts();
        lc.setCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        return call;
    }

    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        getLc().acceptCallWithParams(call, params);
    }

    // ---- the far end (the other phone) ----

    /** The far end calls this phone from its account: IncomingReceived. */
    public LinphoneCall farEndCallIn(String fromAccount, boolean video) {
        LinphoneCore lc = getLc();
        LinphoneCall call = new LinphoneCall(true, new LinphoneAddress(fromAccount, getAccount().getDomain()), fromAccount,
                new LinphoneCallParams(video));
        clearFarEndTexts();
        lc.setCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    /** The far end answers the current (outgoing) call: Connected, then StreamsRunning. */
    public void farEndAnswer() {
        LinphoneCore lc = getLc();
        LinphoneCall call = lc.getCurrentCall();
        lc.setCallState(call, LinphoneCall.State.Connected, "Connected");
        lc.setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    /** The far end sends a text over the chat room: textReceived. */
    public void farEndSendText(String text) {
        LinphoneCore lc = getLc();
        LinphoneCall call = lc.getCurrentCall();
        lc.receiveText(getChatRoom(), call == null ? null : call.getRemoteAddress(), text);
    }

    /** The texts this phone sent over the chat room since the last call began, in order. */
    public List<String> farEndReceivedTexts() {
        synchronized (mFarEndTexts) {
            return new ArrayList<String>(mFarEndTexts);
        }
    }

    private void clearFarEndTexts() {
        synchronized (mFarEndTexts) {
            mFarEndTexts.clear();
        }
    }
}
