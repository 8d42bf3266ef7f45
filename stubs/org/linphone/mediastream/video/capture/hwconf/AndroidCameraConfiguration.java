// Stand-in for the linphone camera configuration: the stand-in engine's device has two cameras, back (0)
// and front (1).
package org.linphone.mediastream.video.capture.hwconf;

public class AndroidCameraConfiguration {

    public static class AndroidCamera {
        public final int id;
        public final boolean frontFacing;

        public AndroidCamera(int id, boolean frontFacing) {
            this.id = id;
            this.frontFacing = frontFacing;
        }
    }

    public static AndroidCamera[] retrieveCameras() {
        return new AndroidCamera[]{new AndroidCamera(0, false), new AndroidCamera(1, true)};
    }
}
