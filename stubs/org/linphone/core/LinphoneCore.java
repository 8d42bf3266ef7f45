// Stand-in for the linphone SIP/video core (no network, camera or sound here): keeps the calls, the
// listeners and the speaker / microphone / camera settings, and tells the listeners,
// synchronously on the caller's thread, of each call state and received text.
package org.linphone.core;

import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import java.util.ArrayList;
import java.util.List;

public class LinphoneCore {

    private final List<LinphoneCall> mCalls = new ArrayList<LinphoneCall>();
    private final List<LinphoneCoreListenerBase> mListeners = new ArrayList<LinphoneCoreListenerBase>();
    private boolean mSpeaker;
    private boolean mMicMuted;
    private int mVideoDevice;

    public synchronized int getCallsNb() {
        return mCalls.size();
    }

    /** The latest call still on, or null. */
    public synchronized LinphoneCall getCurrentCall() {
        return mCalls.isEmpty() ? null : mCalls.get(mCalls.size() - 1);
    }

    /** Ends a call that is on: CallEnd, then (the call gone) CallReleased. Null or ended calls are ignored. */
    public void terminateCall(LinphoneCall call) {
        synchronized (this) {
            if (call == null || !mCalls.contains(call)) {
                return;
            }
        }
        setCallState(call, LinphoneCall.State.CallEnd, "Call terminated");
        setCallState(call, LinphoneCall.State.CallReleased, "Call released");
    }

    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        call.setParams(params);
        setCallState(call, LinphoneCall.State.Connected, "Connected");
        setCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    /** Re-sends the call with new params (null keeps them): StreamsRunning. */
    public void updateCall(LinphoneCall call, LinphoneCallParams params) {
        if (params != null) {
            call.setParams(params);
        }
        setCallState(call, LinphoneCall.State.StreamsRunning, "Call updated");
    }

    public LinphoneCallParams createDefaultCallParameters() {
        return new LinphoneCallParams(isVideoEnabled());
    }

    /** Video works when the device has a camera. */
    public boolean isVideoEnabled() {
        return AndroidCameraConfiguration.retrieveCameras().length > 0;
    }

    /** Moves a call to a state and tells the listeners: a call starting is kept, a call ending is dropped. */
    public void setCallState(LinphoneCall call, LinphoneCall.State state, String message) {
        synchronized (this) {
            call.setState(state);
            if (state == LinphoneCall.State.IncomingReceived || state == LinphoneCall.State.OutgoingInit) {
                mCalls.add(call);
            } else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
                mCalls.remove(call);
            }
        }
        for (LinphoneCoreListenerBase l : listeners()) {
            l.callState(this, call, state, message);
        }
    }

    /** A text came in from the peer over the chat room. */
    public void receiveText(LinphoneChatRoom room, LinphoneAddress from, String message) {
        for (LinphoneCoreListenerBase l : listeners()) {
            l.textReceived(this, room, from, message);
        }
    }

    private synchronized List<LinphoneCoreListenerBase> listeners() {
        return new ArrayList<LinphoneCoreListenerBase>(mListeners);
    }

    public synchronized void addListener(LinphoneCoreListenerBase listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(LinphoneCoreListenerBase listener) {
        mListeners.remove(listener);
    }

    public synchronized void enableSpeaker(boolean enable) {
        mSpeaker = enable;
    }

    public synchronized boolean isSpeakerEnabled() {
        return mSpeaker;
    }

    public synchronized void muteMic(boolean mute) {
        mMicMuted = mute;
    }

    public synchronized boolean isMicMuted() {
        return mMicMuted;
    }

    /** No video is drawn here: the window is not kept. */
    public void setVideoWindow(Object window) {
    }

    /** No camera preview is drawn here: the window is not kept. */
    public void setPreviewWindow(Object window) {
    }

    public synchronized int getVideoDevice() {
        return mVideoDevice;
    }

    public synchronized void setVideoDevice(int id) {
        mVideoDevice = id;
    }
}
