/*
 * Shows the camera preview through a GL surface and its renderer, opens the legacy Camera onto the
 * renderer's SurfaceTexture, and feeds each rendered frame to the recorder's encoder and, on
 * request, to a screenshot worker. The renderer reports a ready surface through onSurfaceReady,
 * which posts a task that opens the camera and starts the preview. Each camera frame then triggers
 * onFrameAvailable, a render request, and a per-frame onFilterParams call, where frames are queued
 * for encoding and a pending photo is taken. The flags cameraPaused, previewStarted,
 * previewRestarting and restartPending are shared by restart, resolution change and camera switch.
 * The main-looper uiHandler orders their delayed steps. Filter choices become renderer sequences
 * of a filter id, followed by the beautify pass when beautify is on and raw preview frames are
 * off.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.config.CameraSettings;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Receives three kinds of callback: frame arrivals from the SurfaceTexture, raw preview bytes from
 * the Camera, and surface and frame events from the GL renderer.
 */
class CameraTextureView extends CameraBaseView implements SurfaceTexture.OnFrameAvailableListener,
        Camera.PreviewCallback, GL2Renderer.RendererCallback {

    final String TAG = "CameraCoderTextureView";

    private GLSurfaceView glSurfaceView;

    private GL2Renderer renderer;
    private ScreenShotter screenShotter;
    private ArrayList<String> filterNames;

    /**
     * A single buffer that is handed to the camera again and again through addCallbackBuffer.
     * ensureBuffer gives it its size, and onPreviewFrame checks each incoming frame's length
     * against it.
     */
    private byte[] previewBuffer;

    public CameraTextureView(Context context) {
        super(context);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        glSurfaceView = new GLSurfaceView(context);

        // When there is no config, the surface keeps its default z-order.
        RecorderConfig config = RecorderManager.getInstance().getConfig();
        if (null != config) {
            glSurfaceView.setZOrderOnTop(config.getZOrderOnTop());
            glSurfaceView.setZOrderMediaOverlay(config.getZOrderMediaOverlay());
        }

        renderer = new GL2Renderer(this);
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setEGLConfigChooser(false, 16, 0);
        glSurfaceView.setRenderer(renderer);

        addView(glSurfaceView, fl);
    }

    @Override
    public void setCustomData(ICustomData data) {
        customData = data;
        // The renderer gets the same object, so both sides read the same custom data.
        renderer.setCustomData(customData);
    }

    @Override
    protected void updateLayout() {
    }

    /**
     * onSurfaceChanged sets this to true and setPaused changes it. It is exposed through isPaused.
     */
    boolean paused = false;

    @Override
    public void recycleFaceBitmap() {
        if (null != faceBitmap) {
            if (!faceBitmap.isRecycled()) {
                faceBitmap.recycle();
            }
            faceBitmap = null;
        }
    }

    @Override
    public InputStream openStream(String path) throws IOException {
        if (path.startsWith("filter")) {
            return getResources().getAssets().open(path);
        }
        if (path.startsWith("asset://")) {
            String assetPath;
            if (path.startsWith("asset:///")) {
                assetPath = path.replace("asset:///", "");
            } else {
                assetPath = path.replace("asset://", "");
            }
            return getResources().getAssets().open(assetPath);
        }
        return new FileInputStream(path);
    }

    @Override
    public Map<String, String> getFilterMap() {
        return RecorderManager.getInstance().getColorEffects();
    }

    @Override
    public String[] listFilters() throws IOException {
        return getResources().getAssets().list("filter");
    }

    /**
     * Face detection and the face bitmap are dropped first. The renderer refresh runs after 50 ms
     * and the preview restart after 300 ms. Each task is removed before it is reposted, so a burst
     * of surface changes leads to one refresh and one restart.
     */
    @Override
    protected void onSurfaceChanged() {
        recycleFaceBitmap();
        stopFaceDetection();
        paused = true;

        uiHandler.removeCallbacks(refreshRunnable);
        uiHandler.postDelayed(refreshRunnable, 50);

        uiHandler.removeCallbacks(restartTask);
        uiHandler.postDelayed(restartTask, 300);
    }

    private Runnable restartTask = new Runnable() {

        @Override
        public void run() {
            restartPreview();
        }
    };

    private Runnable configChangedTask = new Runnable() {

        @Override
        public void run() {
            onSurfaceChanged();
        }
    };

    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            refreshRenderer();
            updateDisplayOrientation();
        }
    };

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The 50 ms delay lets the new configuration settle before the surface-change handling
        // runs. The task is not removed first, so each configuration change queues a run.
        postDelayed(configChangedTask, 50);
    }

    @Override
    protected void configureRecorder() {
        super.configureRecorder();
        CameraSettings cp = getCaptureParameters();
        // The renderer gets the serialized capture settings before resetCamera refreshes it, so
        // the reset works from the new preview size.
        renderer.setCaptureConfig(cp.serialize());

        resetCamera();
        // The buffer is kept while the preview size stays and made anew when it changes; cleanup
        // is what clears it.
        ensureBuffer();
    }

    private void ensureBuffer() {
        final CameraSettings cp = getCaptureParameters();
        // NV21 frame: one luma byte per pixel plus half as much chroma
        final int length = (int) (cp.getPreviewWidth() * cp.getPreviewHeight() * 1.5);
        if (null == previewBuffer || previewBuffer.length != length) {
            previewBuffer = new byte[length];
        }
    }

    public void requestRender() {
        if (null != renderer) {
            renderer.requestRender();
        }
    }

    @Override
    public RecorderManager.Size getPreviewSize() {
        CameraSettings cp = getCaptureParameters();
        RecorderManager.Size size;
        // A rotation of 90 or 270 swaps the axes. For example, a 1280x720 preview at rotation 90
        // comes back as 720x1280.
        if (getDisplayRotation() % 180 != 0) {
            // 竖屏
            size = new RecorderManager.Size(cp.getPreviewHeight(), cp.getPreviewWidth());
        } else {
            // 横屏
            size = new RecorderManager.Size(cp.getPreviewWidth(), cp.getPreviewHeight());
        }
        return size;
    }

    @Override
    public IRecorderTextureCallBack getTextureCallBack() {
        return RecorderManager.getInstance().getTextureCallBack();
    }

    @Override
    public Object getEncoderLock() {
        // This hands the renderer the same lock object that the recorder uses, so both synchronize
        // on it.
        return recorder.lock;
    }

    public boolean isPreviewRestarting() {
        return previewRestarting;
    }

    @Override
    public int getBeautifyLevel() {
        return RecorderManager.getInstance().getBeautifyLevel();
    }

    @Override
    public float[] getShowRects() {
        return RecorderManager.getInstance().showRects;
    }

    @Override
    public Bitmap getBitmap() {
        return faceBitmap;
    }

    public void resetCamera() {
        // The orientation is stored first, because refreshOsd and the renderer reset that follow
        // may depend on it.
        updateDisplayOrientation();

        refreshOsd();
        refreshRenderer();
        updateLayout();
    }

    public void refreshRenderer() {
        renderer.reset();
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    /**
     * Orders strings by their integer value, so "10" sorts after "4" instead of before it as plain
     * text would. A non-numeric entry makes parseInt throw NumberFormatException.
     */
    static class NumericStringComparator implements Comparator {
        private boolean descending;

        NumericStringComparator(boolean isDescending) {
            descending = isDescending;
        }

        public int compareNumeric(String a, String b) {
            if (descending) {
                return Integer.parseInt(b) - Integer.parseInt(a);
            } else {
                return Integer.parseInt(a) - Integer.parseInt(b);
            }
        }

        @Override
        public int compare(Object left, Object right) {
            return compareNumeric((String) left, (String) right);
        }
    }

    @Override
    public List<String> getFilterNames() {
        // A sorted copy is returned so callers cannot reorder the live list; null comes back until
        // addColorEffect or fillFilterNames has run.
        if (null != filterNames) {
            List<String> names = new ArrayList<String>();
            names.addAll(filterNames);
            Collections.sort(names, new NumericStringComparator(false));
            return names;
        }
        return null;
    }

    @Override
    public void scheduleRefresh() {
        // The runnable is built once and reused until cancelCallback clears it. Nothing is removed
        // before posting, so each call queues another delayed run.
        if (null == callbackRunnable) {
            callbackRunnable = new Runnable() {

                @Override
                public void run() {
                    resumePendingRecording();
                }
            };
        }
        uiHandler.postDelayed(callbackRunnable, 300);
    }

    @Override
    public void refreshPreview() {
        // Any pending delayed refresh or restart is dropped, and the restart runs on the next turn
        // of the main loop instead.
        uiHandler.removeCallbacks(refreshRunnable);
        uiHandler.removeCallbacks(restartTask);
        uiHandler.post(restartTask);
    }

    @Override
    public void flushRestart() {
        // This only acts after changeResolution has set restartPending. It runs the restore right
        // away instead of waiting out its 500 ms delay, and clearing the flag first means only one
        // flush acts.
        if (restartPending) {
            restartPending = false;
            uiHandler.removeCallbacks(restorePreviewRunnable);
            uiHandler.post(restorePreviewRunnable);
        }
    }

    @Override
    public RdMediaPlayer[] getMediaPlayers() {
        return RecorderManager.getInstance().getMediaPlayers();
    }

    @Override
    public int getDisplayRotation() {
        return getRotationOffset();
    }

    @Override
    public void onSurfaceDestroyed(GL2Renderer glRender) {
        // This is called by the renderer when its surface goes away. The pending restore is
        // cancelled, the full stop is handed to the main thread through MSG_RESET, and the
        // encoder's transmit side is shut down at once on the calling thread.
        uiHandler.removeCallbacks(restorePreviewRunnable);
        previewRestarting = false;
        uiHandler.obtainMessage(MSG_RESET).sendToTarget();
        recorder.uninitializeTransmit();
    }

    @Override
    public RectF getCameraTarget() {
        return RecorderManager.getInstance().cameraTarget;
    }

    @Override
    public float getCameraTargetOffset() {
        return RecorderManager.getInstance().cameraTargetOffset;
    }

    public void cancelCallback() {
        if (null != callbackRunnable) {
            // The field is nulled as well, so the next scheduleRefresh builds a fresh runnable.
            uiHandler.removeCallbacks(callbackRunnable);
            callbackRunnable = null;
        }
    }

    private Runnable callbackRunnable = null;
    /**
     * Holds the pending camera-attach task so stopPreviewAndCamera can cancel it. The task clears
     * this field itself when it runs.
     */
    private SetCameraTextureRunnable textureRunnable;

    @Override
    public List<String> addColorEffect(int filterId, boolean clear) {
        // The first call seeds the defaults. clear rebuilds the list from the defaults, and the
        // filter id is appended each time, so repeated calls without clear add duplicates.
        if (filterNames == null) {
            filterNames = new ArrayList<String>();
            fillFilterNames();
        } else if (clear) {
            filterNames.clear();
            fillFilterNames();
        }
        filterNames.add(filterId + "");
        return filterNames;
    }

    @Override
    public void fillFilterNames() {
        if (filterNames == null) {
            filterNames = new ArrayList<String>();
        }

        // These lines append the five ids without checking what is already there, so a second call
        // made without clearing first repeats them.
        filterNames.add("0");
        filterNames.add("1");
        filterNames.add("2");
        filterNames.add("3");
        filterNames.add("4");
    }

    @Override
    public void setColorEffect(String effectId) {
        // A null or empty id changes nothing.
        if (!TextUtils.isEmpty(effectId)) {
            int filterId = 0;
            // A non-numeric effect id falls back to filter 0.
            try {
                filterId = Integer.parseInt(effectId);
            } catch (Exception e) {
            }

            int[] texInSeq;
            // With beautify on and raw preview frames off, the beautify pass is chained
            // after the chosen filter. The same rule is repeated in setFilterMix and
            // setBeautifyEnabled.
            if (RecorderManager.getInstance().isBeautifyEnabled() && !RecorderManager.getInstance().previewFrameEnabled) {
                // For example, with effect "3" and beautify on, the renderer gets the sequence {3,
                // BEAUTIFY}. With beautify off it gets {3}.
                texInSeq = new int[]{filterId, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
            } else {
                texInSeq = new int[]{filterId};
            }

            if (null != renderer) {
                renderer.setFilterSequence(texInSeq);
            }
        }
    }

    public void setFilterMix(int fromFilterId, int toFilterId, double fromFilterRatio) {
        // A negative id on either side drops the request, and the renderer keeps its current
        // filters.
        if (fromFilterId < 0 || toFilterId < 0) {
            return;
        }
        int[] fromSequence;
        if (RecorderManager.getInstance().isBeautifyEnabled() && !RecorderManager.getInstance().previewFrameEnabled) {
            fromSequence = new int[]{fromFilterId, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
        } else {
            fromSequence = new int[]{fromFilterId};
        }

        int[] toSequence;
        if (RecorderManager.getInstance().isBeautifyEnabled() && !RecorderManager.getInstance().previewFrameEnabled) {
            toSequence = new int[]{toFilterId, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
        } else {
            toSequence = new int[]{toFilterId};
        }

        if (null != renderer) {
            // The ratio is passed through unchanged. Both sequences follow the beautify rule used
            // in setColorEffect.
            renderer.setFilterMix(fromSequence, toSequence, fromFilterRatio);
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (null != renderer) {
            // After this point renderer is null, and only the methods that check for null can
            // still be called safely.
            renderer.destroy();
            renderer = null;
        }

        if (null != filterNames) {
            filterNames.clear();
            filterNames = null;
        }

        // The next ensureBuffer makes a new buffer.
        previewBuffer = null;
    }

    public void updateDisplayOrientation() {
        if (null != camera) {
            // defaultRotation is shared with transformBitmap, which uses the value stored here to
            // orient captured photos.
            defaultRotation = getDisplayRotation();
            camera.setDisplayOrientation(defaultRotation);
        }
    }

    /**
     * Runs on the view's handler 100 ms after onSurfaceReady. It opens the camera and binds its
     * preview to the renderer's texture.
     */
    private class SetCameraTextureRunnable implements Runnable {
        SurfaceTexture texture;

        public SetCameraTextureRunnable(SurfaceTexture surface) {
            this.texture = surface;
        }

        @Override
        public void run() {
            // A false value here means onStopPreview ran during the delay, so the camera is not
            // opened.
            if (started) {
                openCamera();
                if (camera != null) {
                    texture.setOnFrameAvailableListener(CameraTextureView.this);
                    try {
                        ensureBuffer();
                        // The buffer is registered before buffered callbacks are switched on, so
                        // the first preview frame already has a buffer to fill.
                        camera.addCallbackBuffer(previewBuffer);
                        camera.setPreviewCallbackWithBuffer(CameraTextureView.this);

                        camera.setPreviewTexture(texture);

                        int displayRotation = getDisplayRotation();
                        defaultRotation = displayRotation;
                        camera.setDisplayOrientation(defaultRotation);
                        camera.startPreview();

                        // From this point isPreviewReady can be true, which takePhoto requires.
                        previewStarted = true;

                        faceHandler.post(faceDetectTask);
                        // Reports success code 1 to the manager once the preview is running.
                        RecorderManager.getInstance().notifyPrepared(1, "\u6253\u5f00\u9884\u89c8\u6210\u529f");
                    } catch (Exception e) {
                        LogUtil.e(RecorderManager.getInstance().TAG,
                                "onSetCameraTexture->-2-msg:->" + e.getMessage()
                                        + "------viewPrepared:" + started);
                        // A failure during setup is sent as a -2 recorder exception, and then
                        // cleanup tears the view down.
                        if (started) {
                            RecorderStateException ce = new RecorderStateException(
                                    -2,
                                    e.getMessage());
                            RecorderManager.getInstance().sendRecordException(getContext(), RecorderCore.RECORDER_SOURCE_TYPE_CAMERA, ce);
                        }
                        cleanup();
                    }
                }

            }
            // The field is cleared whether or not the camera opened.
            textureRunnable = null;
        }

    }

    @Override
    public boolean isBeautifyEnabled() {
        return RecorderManager.getInstance().isBeautifyEnabled();
    }

    @Override
    public void onRendererEvent(GL2Renderer glRenderer, int glError) {
        // GL error codes from the renderer are passed to the surface view to handle.
        glSurfaceView.handleRendererError(glError);

    }

    @Override
    public CameraSettings getCameraSettings() {
        return getCaptureParameters();
    }

    @Override
    public void setPaused(boolean pause) {
        this.paused = pause;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @SuppressLint("NewApi")
    @Override
    public void onSurfaceReady(GL2Renderer glRenderer, SurfaceTexture surface,
                                 EGLContext context, int textureId) {
        // Setting started first lets the delayed camera-attach task go ahead. onStopPreview clears
        // it again.
        started = true;
        recorder.setColorSpace(-1);
        recorder.setHardwareEncoding(RecorderManager.getInstance().getConfig().isEnableHW());
        // The encoder shares the renderer's EGL context, so it can read the rendered frames.
        recorder.initTransmitContext(context);

        textureRunnable = new SetCameraTextureRunnable(surface);
        // The camera is attached 100 ms later, on the view's handler.
        postDelayed(textureRunnable, 100);

    }

    private void stopPreviewAndCamera() {
        // The pending refresh and any camera attach that has not yet run are cancelled. The OSD is
        // detached on the main thread.
        cancelCallback();

        if (null != textureRunnable) {
            removeCallbacks(textureRunnable);

            textureRunnable = null;
        }

        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                detachOsd();
            }
        });
    }

    @Override
    public void onStopPreview() {
        // Clearing started first makes a camera-attach task that is already queued skip opening
        // the camera.
        started = false;
        stopPreviewAndCamera();

        release();
        releaseRenderer();
    }

    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The first frame after a restart, switch or resolution change asks the renderer to reset
        // its preview state. It also clears cameraPaused, which lets those operations run again.
        if (cameraPaused) {
            renderer.setPreviewReset(true);
            cameraPaused = false;
        }

        // Each arriving frame asks for one render pass, and that pass leads to onFilterParams.
        glSurfaceView.requestRender();
    }

    final int MSG_RESET = 0x236;
    /**
     * Bound to the main looper, so the stop triggered from onSurfaceDestroyed runs on the UI
     * thread. MSG_RESET is the only message it acts on.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESET:
                    onStopPreview();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Set on the main thread and consumed by the next onFilterParams call on the GL thread.
     */
    private boolean pendingShot = false;

    @Override
    protected void takePhoto() {
        // Each accepted request builds a new ScreenShotter, whose callback saves the photo and
        // broadcasts the result.
        if (isPreviewReady() && isCapturePending()) {
            screenShotter = new ScreenShotter(new ScreenShotter.ShotCallback() {

                @Override
                public void onBitmap(Bitmap bmp) {
                    // The callback runs on the screenshot worker thread. A null bitmap means the
                    // read-back failed.
                    if (null != bmp) {
                        boolean saved = false;
                        if (null != bmp) {
                            Bitmap newBmp = transformBitmap(bmp);
                            // When the transform produced a new bitmap, the original is recycled
                            // and the new one is saved in its place.
                            if (bmp != newBmp) {
                                bmp.recycle();
                                bmp = newBmp;
                            }

                            saved = saveBitmap(bmp, screenShotter.getQuality(), screenShotter.getPath());
                        }

                        // Only a request that is still pending gets a broadcast. It carries code 1
                        // and the path on success, or -1 and null on failure, and the pending flag
                        // is then cleared so each request is answered once.
                        if (captureState.isPending()) {
                            getContext().sendBroadcast(RecordBroadcast.createCaptureIntent(
                                    saved ? 1 : -1,
                                    saved ? screenShotter.getPath() : null));

                            captureState.setPending(false);
                        }
                    } else {
                        if (captureState.isPending()) {

                            getContext().sendBroadcast(RecordBroadcast.createCaptureIntent(
                                    -1, null));

                            captureState.setPending(false);
                        }
                    }

                    // Resets the JPEG quality to its default after every shot, whether it
                    // succeeded or not.
                    captureState.quality = 80;
                }
            });

            // Flagged after 300 ms; the next onFilterParams on the GL thread takes the shot with
            // the current frame's filter parameters.
            postDelayed(new Runnable() {

                @Override
                public void run() {

                    pendingShot = true;
                }
            }, 300);
        }
    }

    @Override
    public void onFilterParams(GL2Renderer glRenderer, EGLContext context,
                            SurfaceTexture surfaceTexture, FilterParams filterParams) {
        // Frames are only queued while the recorder is ready and encoding.
        if (recorder.isReady() && recorder.isEncoding()) {
            long timestampNanos = surfaceTexture.getTimestamp();
            if (timestampNanos == 0) {
                // A zero texture timestamp is replaced with the current monotonic time, so the
                // encoder never receives 0.
                timestampNanos = System.nanoTime();
            }
            recorder.queueVideoFrame(timestampNanos, filterParams);
        }

        if (pendingShot) {
            pendingShot = false;
            if (null != camera) {
                // The renderer's mirror flag is captured when the shot is taken, so the later
                // transform uses the value for this frame.
                mirror = renderer.mirror;
                if (null != screenShotter) {
                    // The shot uses the renderer's surface size and the filter parameters of the
                    // frame being rendered.
                    screenShotter.takeShot(context, renderer.surfaceWidth, renderer.surfaceHeight,
                            captureState.outputPath, captureState.quality, filterParams);
                }
            }

        }
    }

    private boolean mirror = false;

    // Orients the read-back frame for the current display rotation and mirroring.
    private Bitmap transformBitmap(Bitmap srcBmp) {
        // Only flips and 180-degree rotations are used, so the output keeps the source's width and
        // height. For example, on an unrotated display at rotation 90, the scale (-1, 1) followed
        // by a shift by the width mirrors the image left to right within its own bounds.
        Matrix mtx = new Matrix();
        if (isRotated90()) {
            if (defaultRotation == 90) {
                if (mirror) {
                    return srcBmp;
                } else {
                    mtx.postScale(-1, 1);
                    mtx.postTranslate(srcBmp.getWidth(), 0);
                }
            } else if (defaultRotation == 0) {
                if (mirror) {
                    mtx.postRotate(180, srcBmp.getWidth() / 2.0F, srcBmp.getHeight() / 2.0F);
                } else {
                    mtx.postScale(1, -1);
                    mtx.postTranslate(0, srcBmp.getHeight());
                }
            } else if (defaultRotation == 180) {
                if (mirror) {
                    mtx.postRotate(180, srcBmp.getWidth() / 2.0F, srcBmp.getHeight() / 2.0F);
                } else {
                    mtx.postScale(1, -1);
                    mtx.postTranslate(0, srcBmp.getHeight());
                }
            } else if (defaultRotation == 270) {
                if (mirror) {
                    return srcBmp;
                } else {
                    mtx.postScale(-1, 1);
                    mtx.postTranslate(srcBmp.getWidth(), 0);
                }
            }

        } else {
            if (defaultRotation == 90) {
                mtx.postScale(-1, 1);
                mtx.postTranslate(srcBmp.getWidth(), 0);
            } else if (defaultRotation == 0) {
                if (mirror) {
                    mtx.postScale(1, -1);
                    mtx.postTranslate(0, srcBmp.getHeight());
                } else {
                    mtx.postRotate(180, srcBmp.getWidth() / 2.0F, srcBmp.getHeight() / 2.0F);
                    mtx.postScale(-1, 1);
                    mtx.postTranslate(srcBmp.getWidth(), 0);
                }
            } else if (defaultRotation == 180) {
                mtx.postScale(1, -1);
                mtx.postTranslate(0, srcBmp.getHeight());
            } else if (defaultRotation == 270) {
                if (mirror) {
                    mtx.postScale(-1, 1);
                    mtx.postTranslate(srcBmp.getWidth(), 0);
                } else {
                    // Some combinations return the source unchanged. For any other rotation value
                    // the matrix stays identity and the bitmap is still copied.
                    return srcBmp;
                }
            }
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The transform draws into a new ARGB_8888 bitmap, and the caller recycles the source.
        Bitmap bmp = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(srcBmp, mtx, paint);
        canvas.save();

        return bmp;
    }

    private boolean saveBitmap(Bitmap bmp, int quality, String path) {
        // Compares aspect ratios. When they differ the scale helper is used, and when they match
        // the zoom helper; a null result falls back to saving the unscaled bitmap. The input
        // bitmap is recycled either way unless saving throws; the result tells whether it saved.
        double bmpScale = bmp.getWidth() / (bmp.getHeight() + 0.0);
        // For example, with a capture size of 720x1280 and a 1080x1920 bitmap, both ratios are
        // 0.5625, so the zoom helper is used. The ratios are compared with exact double equality.
        double captureStateScale = captureState.width / (captureState.height + 0.0);

        Bitmap scaledBmp;
        if (captureStateScale != bmpScale) {
            scaledBmp = BitmapUtils.getScaleBitmap(bmp, captureState.width, captureState.height);
        } else {
            scaledBmp = BitmapUtils.getZoomBitmap(bmp, captureState.width, captureState.height);
        }
        try {
            if (null != scaledBmp) {
                BitmapUtils.saveBitmapToFile(scaledBmp, quality, path);
                scaledBmp.recycle();
            } else {
                BitmapUtils.saveBitmapToFile(bmp, quality, path);
            }
            bmp.recycle();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The cameraPaused guard blocks re-entry. The flag is cleared by the next onFrameAvailable,
     * or here when the restart fails, which is reported like a failed camera open.
     */
    public void restartPreview() {
        if (!cameraPaused) {
            cameraPaused = true;

            try {
                if (null != camera) {
                    // The steps run in order: stop, reconfigure, reset the renderer and
                    // orientation, then start again. The new settings therefore apply before
                    // frames resume.
                    camera.stopPreview();
                    previewStarted = false;

                    configureRecorder();
                    resetCamera();

                    camera.startPreview();
                    previewStarted = true;
                    startFaceDetection();
                }
            } catch (Exception e) {
                cameraPaused = false;
                RecorderManager.getInstance().sendRecordException(getContext(), RecorderCore.RECORDER_SOURCE_TYPE_CAMERA, new RecorderStateException(-2, e.getMessage()));
            }
        }
    }

    /**
     * Set by changeResolution and consumed by flushRestart.
     */
    private boolean restartPending = false;
    /**
     * Stays true from a resolution change until the restore runs or the surface is destroyed. It
     * is exposed through isPreviewRestarting.
     */
    private boolean previewRestarting = false;

    @Override
    public void changeResolution() {
        // The request is refused during encoding, during a paused recording, and while another
        // restart is still waiting for its first frame.
        if (!cameraPaused && !recorder.isEncoding() && !recorder.isPaused()) {
            restartPending = true;
            cameraPaused = true;

            try {
                if (null != camera) {
                    previewRestarting = true;
                    camera.stopPreview();
                    // The cached capture parameters are cleared so that configureRecorder works
                    // them out again for the new resolution.
                    clearCaptureParameters();
                    previewStarted = false;

                    // 配置分辨率
                    configureRecorder();
                    resetCamera();

                    uiHandler.removeCallbacks(restorePreviewRunnable);
                    // The preview restarts 500 ms later, or sooner if flushRestart runs first.
                    uiHandler.postDelayed(restorePreviewRunnable, 500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Runnable restorePreviewRunnable = new Runnable() {

        @Override
        public void run() {
            // The buffer may have been rebuilt for the new preview size, so it is registered again
            // before the preview starts.
            ensureBuffer();

            if (null != camera) {
                camera.addCallbackBuffer(previewBuffer);
                camera.setPreviewCallbackWithBuffer(CameraTextureView.this);
                camera.startPreview();
            }

            previewRestarting = false;
            previewStarted = true;
        }
    };

    @Override
    public boolean switchCamera() {
        if (!cameraPaused) {
            cameraPaused = true;
            if (null != camera) {
                stopFaceDetection();
                // Callbacks are detached before stopping and releasing, so no frame reaches the
                // old camera once it is released.
                camera.setPreviewCallback(null);
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                previewStarted = false;
                try {
                    camera.setPreviewTexture(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                camera.release();
                camera = null;
            }

            int cn = getCameraCount();

            // Cycles through the cameras. For example, with 2 cameras, id 1 becomes 0.
            cameraId = (cameraId + 1) % cn;
            try {
                if (CoreUtils.hasFroyo()) {
                    camera = Camera.open(cameraId);
                } else {
                    // Without the id overload, the default camera is opened.
                    camera = Camera.open();
                }

                if (null == camera) {
                    cameraPaused = false;
                    return false;
                }

                if (zoomHandler != null) {
                    zoomHandler.setMainCamera(camera);
                }
                // 打开预览

                configureRecorder();
                recorder.setRotation(getTotalRotation());
                // In this class startPreview only sets the renderer's front-facing flag for the
                // new camera.
                startPreview();

                if (zoomHandler != null) {
                    zoomHandler.initializeZoom();
                }

                renderer.setCaptureConfig(getCaptureParameters().serialize());
                defaultRotation = getDisplayRotation();
                camera.setDisplayOrientation(defaultRotation);

                try {
                    ensureBuffer();
                    camera.addCallbackBuffer(previewBuffer);
                    camera.setPreviewCallbackWithBuffer(CameraTextureView.this);
                    // The preview is reattached to the renderer's existing texture, since the GL
                    // surface is not recreated on a switch; failing that, the switch fails.
                    camera.setPreviewTexture(renderer.getSurfaceTexture());
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
                // The renderer is asked to reset its preview state before frames arrive from the
                // new camera.
                renderer.setPreviewReset(true);

                camera.startPreview();
                previewStarted = true;

                startFaceDetection();
                // Another face-detection pass is queued one second later on the face handler.
                faceHandler.postDelayed(faceDetectTask, 1000);

                if (recording) {
                    resumePendingRecording();
                }

                return true;
            } catch (Exception e) {
                // Any failure clears the guard and reports false.
                cameraPaused = false;
                return false;
            }
        }
        return false;
    }

    @Override
    protected void setBeautifyEnabled(boolean enable) {
        if (null != renderer) {
            // The sequence is rebuilt from the renderer's current filter id and the manager's
            // beautify state, using the same rule as setColorEffect.
            final int filterId = renderer.getFilterId();
            int[] texInSeq;
            if (RecorderManager.getInstance().isBeautifyEnabled() && !RecorderManager.getInstance().previewFrameEnabled) {
                texInSeq = new int[]{filterId, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
            } else {
                texInSeq = new int[]{filterId};
            }
            renderer.setFilterSequence(texInSeq);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // Message 1 is reported as handled after the base class has processed it.
            case 1:
                return true;
        }
        return false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (null != camera && RecorderManager.getInstance().previewFrameEnabled &&
                RecorderManager.getInstance().getPreviewFrameListener() != null) {
            CameraSettings cp = getCaptureParameters();
            // A frame whose length differs from the buffer's is reported to the listener as null
            // with size 0x0. This can happen after the preview size changes.
            if (null != data && data.length == previewBuffer.length)
                RecorderManager.getInstance().getPreviewFrameListener().onPreviewFrame(data,
                        cp.getPreviewWidth(), cp.getPreviewHeight());
            else
                RecorderManager.getInstance().getPreviewFrameListener().onPreviewFrame(null, 0, 0);

            // The buffer is handed back so the camera can deliver the next frame into it.
            camera.addCallbackBuffer(previewBuffer);
        }
    }

    public void releaseRenderer() {
        if (null != renderer) {
            // Unlike cleanup, this keeps the renderer reference.
            renderer.destroy();
        }
    }

    /** 摄像头释放时清掉面部框 */
    @Override
    protected void onCameraReleased() {
        recycleFaceBitmap();
    }

    /** 录制开始后刷新一次, 挂上OSD */
    @Override
    protected void onRecordingStarted() {
        scheduleRefresh();
    }

    @Override
    protected boolean isAudioSupported() {
        return true;
    }

    @Override
    protected boolean isPreviewReady() {
        // Both a running preview and an open camera are needed before a photo can be taken.
        return previewStarted && null != camera;
    }

    /** 按打开的摄像头设置渲染镜像 */
    @Override
    protected void startPreview() {
        renderer.setFrontFacing(isFaceFront());
    }

    /** 预览由GL表面驱动, 无需另行准备 */
    @Override
    protected void initPreview() {
    }

    @Override
    protected void releasePreview() {
    }

    @Override
    protected void onPreviewReady() {
    }
}
