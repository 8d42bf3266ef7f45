// Stand-in for a linphone SIP call: direction, peer, display name, state and the negotiated params.
package org.linphone.core;

public class LinphoneCall {

    /**
     * Only these eight states exist here, while linphone's own state list also has others, such as
     * OutgoingRinging and Paused.
     */
    public enum State {
        IncomingReceived, OutgoingInit, Connected, StreamsRunning, CallUpdatedByRemote, Error, CallEnd, CallReleased
    }

    private final boolean mIncoming;
    private final LinphoneAddress mRemote;
    private final String mDisplayName;
    private volatile State mState;
    private volatile LinphoneCallParams mParams;

    public LinphoneCall(boolean incoming, LinphoneAddress remote, String displayName, LinphoneCallParams params) {
        mIncoming = incoming;
        mRemote = remote;
        mDisplayName = displayName;
        mParams = params;
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        return new LinphoneCallParams(mParams.getVideoEnabled());
    }

    void setParams(LinphoneCallParams params) {
        mParams = new LinphoneCallParams(params.getVideoEnabled());
    }

    public State getState() {
        return mState;
    }

    void setState(State state) {
        mState = state;
    }

    public LinphoneAddress getRemoteAddress() {
        return mRemote;
    }

    @Override
    public String toString() {
        return (mIncoming ? "incoming" : "outgoing") + " call " + mRemote + " (" + mDisplayName + ") " + mState
                + (mParams.getVideoEnabled() ? " video" : " audio");
    }
}
