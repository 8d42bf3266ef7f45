// Stand-in for linphone call parameters: whether the call carries video.
package org.linphone.core;

public class LinphoneCallParams {

    private boolean mVideo;

    public LinphoneCallParams(boolean video) {
        mVideo = video;
    }

    public void setVideoEnabled(boolean enabled) {
        mVideo = enabled;
    }

    public boolean getVideoEnabled() {
        return mVideo;
    }
}
