// Stand-in for the linphone video window: watches the remote-video and the local-preview surfaces and tells
// its listener when each is ready or destroyed; release() stops watching.
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {

    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceCallback mRendering;
    private final SurfaceCallback mPreview;

    public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface, VideoWindowListener listener) {
        mRendering = new SurfaceCallback(renderingSurface, false, listener);
        mPreview = new SurfaceCallback(previewSurface, true, listener);
    }

    public void release() {
        mRendering.view.getHolder().removeCallback(mRendering);
        mPreview.view.getHolder().removeCallback(mPreview);
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        final SurfaceView view;
        final boolean preview;
        final VideoWindowListener listener;

        SurfaceCallback(SurfaceView view, boolean preview, VideoWindowListener listener) {
            this.view = view;
            this.preview = preview;
            this.listener = listener;
            view.getHolder().addCallback(this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (preview) {
                listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, view);
            } else {
                listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, view);
            }
        }

        /**
         * Size and format changes are ignored here, so the rendering surface is reported ready
         * only from surfaceCreated; linphone's own window reports it ready from surfaceChanged
         * instead, and so again after each change.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (preview) {
                listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
            } else {
                listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        }
    }
}
