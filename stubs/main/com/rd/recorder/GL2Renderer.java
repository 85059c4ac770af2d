/*
 * Stand-in for the vendor's OpenGL filter renderer (not rebuilt here; there is no GPU to draw on).
 * It draws nothing, but keeps the renderer's state and drives its callback the way the GL
 * renderer does: it makes the camera texture and SurfaceTexture on setup, reports the filter
 * names on a reset or a frame whenever the registered set changed (first time included), and hands
 * each frame's FilterParams to the callback.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;

import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GL2Renderer implements GLSurfaceView.Renderer {

    /**
     * What the renderer asks of its owner, and what it reports back.
     */
    public interface RendererCallback {
        void onSurfaceReady(GL2Renderer renderer, SurfaceTexture surfaceTexture, EGLContext eglContext, int textureId);

        void onSurfaceDestroyed(GL2Renderer renderer);

        void onFilterParams(GL2Renderer renderer, EGLContext eglContext, SurfaceTexture surfaceTexture, FilterParams params);

        void onRendererEvent(GL2Renderer renderer, int event);

        List<String> addColorEffect(int filterId, boolean clear);

        void fillFilterNames();

        RecorderManager.Size getPreviewSize();

        void recycleFaceBitmap();

        void refreshPreview();

        Object getEncoderLock();

        float[] getShowRects();

        InputStream openStream(String path) throws IOException;

        Map<String, String> getFilterMap();

        String[] listFilters() throws IOException;

        com.rd.recorder.config.CameraSettings getCameraSettings();

        com.rd.recorder.api.IRecorderTextureCallBack getTextureCallBack();

        int getBeautifyLevel();

        boolean isBeautifyEnabled();

        RectF getCameraTarget();

        float getCameraTargetOffset();

        Bitmap getBitmap();

        void setPaused(boolean paused);

        boolean isPaused();

        boolean isRecording();

        void scheduleRefresh();

        void flushRestart();

        RdMediaPlayer[] getMediaPlayers();

        int getDisplayRotation();
    }

    boolean mirror;
    int surfaceWidth, surfaceHeight;

    // Per-frame state the encoder may read.
    RectF target;
    float targetOffset;
    boolean previewReset;
    ICustomData customData;
    int[] captureConfig;

    private RendererCallback callback;
    private boolean surfaceSetUp;
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private int[] filterSequence;
    private int[] mixSequence;
    private double mixFactor;
    private Set<String> filterKeys;

    GL2Renderer(RendererCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setupSurface(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceSetUp = true;
        callback.onSurfaceReady(this, surfaceTexture, EGL14.eglGetCurrentContext(), textureId);
    }

    @Override
    public void setViewport(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void drawFrame(GL10 gl) {
        if (!surfaceSetUp) {
            return;
        }
        reportFilters();
        target = callback.getCameraTarget();
        targetOffset = callback.getCameraTargetOffset();

        FilterParams params = new FilterParams();
        params.textureId = textureId;
        params.textureIds = null != filterSequence ? filterSequence.clone() : null;
        params.extraTextureIds = mixSequence;
        params.mixFactor = mixFactor;
        params.showRects = callback.getShowRects();
        RecorderManager.Size size = callback.getPreviewSize();
        params.textureWidth = null != size ? size.width : 0;
        params.textureHeight = null != size ? size.height : 0;
        params.renderer = this;
        callback.onFilterParams(this, EGL14.eglGetCurrentContext(), surfaceTexture, params);
    }

    @Override
    public void destroySurface(GL10 gl) {
        callback.onSurfaceDestroyed(this);
        releaseTexture();
    }

    /**
     * Reports the filter names when the registered set changed since the last report: the 5
     * built-ins, plus each registered filter id once.
     */
    private void reportFilters() {
        Map<String, String> map = callback.getFilterMap();
        if (keysOf(map).equals(filterKeys)) {
            return;
        }
        boolean firstReport = null == filterKeys;
        filterKeys = keysOf(map);
        if (null == map || map.isEmpty()) {
            // The callback can only append or rebuild with an id, so an emptied map is not reported.
            if (firstReport) {
                callback.fillFilterNames();
            }
            return;
        }
        boolean first = true;
        for (String key : map.keySet()) {
            callback.addColorEffect(Integer.parseInt(key), first);
            first = false;
        }
    }

    private static Set<String> keysOf(Map<String, String> map) {
        if (null == map) {
            return Collections.emptySet();
        }
        return new HashSet<String>(map.keySet());
    }

    private void releaseTexture() {
        if (null != surfaceTexture) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        surfaceSetUp = false;
    }

    void setFilterSequence(int[] sequence) {
        filterSequence = sequence;
        mixSequence = null;
        mixFactor = 0;
    }

    /** First filter of the current sequence, 0 when there is none. */
    int getFilterId() {
        if (null != filterSequence && filterSequence.length > 0) {
            return filterSequence[0];
        }
        return 0;
    }

    void setFilterMix(int[] from, int[] to, double ratio) {
        filterSequence = from;
        mixSequence = to;
        mixFactor = ratio;
    }

    void setPreviewReset(boolean reset) {
        previewReset = reset;
    }

    void setFrontFacing(boolean front) {
        mirror = front;
    }

    void setCustomData(ICustomData data) {
        customData = data;
    }

    void setCaptureConfig(int[] config) {
        captureConfig = config;
    }

    /** Draws one frame now. */
    void requestRender() {
        drawFrame(null);
    }

    /** Reports the filter names if the registered set changed. */
    void reset() {
        reportFilters();
    }

    /** Releases the SurfaceTexture without telling the callback. */
    void destroy() {
        releaseTexture();
    }

    SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    int getTextureId() {
        return textureId;
    }

    /** Draws the given frame (nothing to draw on here). */
    void setFilterParams(FilterParams params) {
    }
}
