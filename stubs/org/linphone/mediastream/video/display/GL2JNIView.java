// Stand-in for the linphone GL view that shows the remote video: a GLSurfaceView for layouts, with no
// renderer and so no GL thread (nothing is drawn); pause/resume and the surface callbacks have nothing to do.
package org.linphone.mediastream.video.display;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class GL2JNIView extends GLSurfaceView {

    public GL2JNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
