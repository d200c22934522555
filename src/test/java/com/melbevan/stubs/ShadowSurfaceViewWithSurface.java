// Stand-in for the surface a device gives every SurfaceView (Robolectric's own holder hands out no canvas and
// never reports the surface created): once the view is attached its callbacks hear surfaceCreated, and
// lockCanvas draws into a bitmap of the view's size, kept as the last frame. Installed for every test and the
// start by src/test/resources/robolectric.properties (shadows=).
package com.melbevan.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Surface surface = new Surface();

    /** The last frame posted to the surface; null before the first. */
    public Bitmap frame;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return surface;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
    }

    private class Surface extends FakeSurfaceHolder {
        private Bitmap locked;

        @Override
        public Canvas lockCanvas() {
            locked = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            return new Canvas(locked);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frame = locked;
        }
    }
}
