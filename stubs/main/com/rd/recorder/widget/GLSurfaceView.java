/*
 * Stand-in for the library's own copy of Android's GLSurfaceView (not available here): the real
 * view runs its renderer on a GL thread that needs a GPU. This one drives the renderer on the main
 * thread instead: surface setup and viewport on size changes, frames on requestRender, teardown
 * on detach. All GL10/EGLConfig arguments are null.
 */
package com.rd.recorder.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceView extends SurfaceView {

    private static final String TAG = "GLSurfaceView";

    /**
     * Called on the (stand-in) GL thread.
     */
    public interface Renderer {
        void setupSurface(GL10 gl, EGLConfig config);

        void setViewport(GL10 gl, int width, int height);

        void drawFrame(GL10 gl);

        void destroySurface(GL10 gl);
    }

    private Renderer renderer;
    private boolean surfaceSetUp;
    private int clientVersion;
    private boolean needAlpha;
    private int depthSize;
    private int stencilSize;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Runnable drawTask = new Runnable() {

        @Override
        public void run() {
            if (surfaceSetUp) {
                renderer.drawFrame(null);
            }
        }
    };

    public GLSurfaceView(Context context) {
        super(context);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setEGLConfigChooser(boolean alpha, int depth, int stencil) {
        needAlpha = alpha;
        depthSize = depth;
        stencilSize = stencil;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Posts one frame to the main looper, if the surface is set up.
     */
    public void requestRender() {
        if (surfaceSetUp) {
            mainHandler.post(drawTask);
        }
    }

    public void handleRendererError(int error) {
        Log.e(TAG, "renderer error: " + error);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && null != renderer) {
            if (!surfaceSetUp) {
                renderer.setupSurface(null, null);
                surfaceSetUp = true;
            }
            renderer.setViewport(null, w, h);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (surfaceSetUp) {
            renderer.destroySurface(null);
            surfaceSetUp = false;
        }
        mainHandler.removeCallbacks(drawTask);
        super.onDetachedFromWindow();
    }
}
