/*
 * Runs an Android camera preview through an offscreen GL renderer and hands the rendered frames
 * back as byte arrays. A HandlerThread owns the EGL work: its handler draws each camera frame into
 * an ImageReader-backed window surface on KitKat and later, or a pbuffer below that, and can also
 * mirror frames into a SurfaceView through a second renderer. The main-looper handler opens the
 * camera, delivers prepared and error callbacks, receives SurfaceTexture frame signals, and
 * receives ImageReader images, which are packed into byte arrays for the previewer callback.
 * initialize must come first, and startPreview called before the renderer reports ready is held
 * until onSurfaceReady.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.graphics.egl.EglManager;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.ICameraPreviewer;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.config.CameraSettings;
import com.rd.recorder.utils.ParamUtils;
import com.rd.recorder.utils.VideoConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

class CameraPreviewer implements
        SurfaceTexture.OnFrameAvailableListener,
        Camera.PreviewCallback, Handler.Callback,
        GL2Renderer.RendererCallback,
        ICameraPreviewer {

    private static final String TAG = "CameraPreviewer";

    /**
     * Message codes handled by {@link #handleMessage(Message)}
     */
    private static final class Msg {
        /**
         * Codes 0 to 6 are only sent to workHandler and run on the renderer thread; 257 to 259 are
         * only sent to mainHandler and run on the main thread. One handleMessage serves both
         * handlers.
         */
        static final int INIT_EGL = 0;
        static final int RELEASE_EGL = 1;
        static final int SURFACE_FRAME = 2;
        static final int ATTACH_EGL = 3;
        static final int SURFACE_SIZE = 4;
        static final int SURFACE_PARAM = 5;
        static final int DETACH_EGL = 6;
        static final int INIT_CALL_BACK = 257;
        static final int OPEN_CAM = 258;
        static final int CAMERA_ERROR = 259;
    }

    /**
     * Receives onPrepared, onCamera and the converted ImageReader frames; it is cleared in
     * onDestroy, so later callbacks are skipped.
     */
    private ICameraPreviewerCallback previewerCallback;

    private IRecorderPreivewCallBack previewCallBack;
    private IRecorderTextureCallBack textureCallBack;

    /**
     * Draws the camera texture into previewSurface; its onSurfaceReady is the only one that sets
     * rendererReady.
     */
    private GL2Renderer renderer;
    private SurfaceTexture surfaceTexture;
    /**
     * Set by switchCamera and cleared by onFrameAvailable once the new camera delivers a frame,
     * which then resets the renderer's preview state.
     */
    private boolean switchingCamera;
    private ImageReader imageReader;

    private Context context;

    private Camera camera;
    private ArrayList<String> colorEffects;

    private Handler mainHandler;
    private Handler workHandler;
    private HandlerThread thread;
    private RecorderConfigHelper configHelper;

    /**
     * True only between the main renderer's onSurfaceReady and onSurfaceDestroyed; it gates
     * startPreview, stopPreview and all effect changes.
     */
    private boolean rendererReady;
    /**
     * Records a startPreview that arrived before the renderer was ready, so onSurfaceReady can
     * replay it.
     */
    private boolean startPending;
    private boolean previewing;
    /**
     * Sized at 1.5 bytes per preview pixel, and re-queued to the camera after every preview frame.
     */
    private byte[] callbackBuffer;
    private boolean flashOn;
    private EglManager eglManager;
    /**
     * Offscreen target of renderer, backed by the ImageReader surface or a pbuffer; SURFACE_FRAME
     * draws only when it exists.
     */
    private EGLSurface previewSurface;
    private SurfaceView surfaceView;
    /**
     * Window surface of the optional SurfaceView, present only between ATTACH_EGL and DETACH_EGL.
     */
    private EGLSurface eglSurface;
    /**
     * Created only when initialize receives a SurfaceView; every mirror-drawing path checks it for
     * null.
     */
    private GL2Renderer surfaceRenderer;

    /**
     * 摄像头索引
     */
    private int cameraId;

    /**
     * Gets the open camera before parameters are applied, because applyCameraParameters reads its
     * zoom value.
     */
    private ICameraZoomHandler zoomHandler;

    /**
     * Both handlers use this object as their callback, so the Handler that sends a message decides
     * which thread runs it.
     */
    CameraPreviewer() {
        mainHandler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * A second call while the worker thread exists reports onPrepared with code -301 and changes
     * nothing. Otherwise it starts the worker thread, builds the settings and queues EGL setup.
     * Readiness is reported later through onPrepared with 1 from onSurfaceReady, or with -1 if EGL
     * setup fails.
     */
    @Override
    public void initialize(Context context,
                           PreviewerConfig config,
                           ICameraPreviewerCallback callback,
                           SurfaceView surfaceView) {
        if (this.thread != null) {
            if (null != callback) {
                callback.onPrepared(this, -301, null);
            }
            return;
        }
        this.previewerCallback = callback;
        // The application context is kept and used for asset access and display rotation.
        this.context = context.getApplicationContext();
        renderer = new GL2Renderer(this);
        thread = new HandlerThread("PreviewerRendererThread");
        thread.start();
        workHandler = new Handler(thread.getLooper(), this);
        // This must run before INIT_EGL is handled, because initEgl sizes its surfaces from the
        // output size set here.
        configureSettings(config);
        workHandler.obtainMessage(Msg.INIT_EGL).sendToTarget();

        if (null != surfaceView) {
            this.surfaceView = surfaceView;
            // The holder callbacks forward surface creation, resize and destruction to the worker
            // thread as ATTACH_EGL, SURFACE_SIZE and DETACH_EGL.
            this.surfaceView.getHolder().addCallback(surfaceCallback);
            surfaceRenderer = new GL2Renderer(this);
        }
    }

    /**
     * Builds the size configuration at 30 fps. From JELLY_BEAN_MR2 on, a non-square output asks
     * for a 1280x720 preview on KitKat or later and 640x480 otherwise, a square output asks for
     * 640x480, and the output keeps the configured size. Below that level, a 640x480 preview is
     * used and the output is forced to the same 640x480. choosePreviewSize later replaces the
     * preview size with a supported one.
     */
    private void configureSettings(PreviewerConfig config) {
        configHelper = new RecorderConfigHelper();
        configHelper.setVideoSize(config.outputWidth, config.outputHeight);
        configHelper.setEnableFront(config.isEnableFront);

        CameraSettings cameraSettings = new CameraSettings();
        cameraSettings.setFrameRate(30);

        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            if (config.outputWidth != config.outputHeight) {
                if (CoreUtils.hasKitKat())
                    cameraSettings.setPreviewSize(1280, 720);
                else
                    cameraSettings.setPreviewSize(640, 480);
            } else {
                cameraSettings.setPreviewSize(640, 480);
            }
            cameraSettings.setOutputSize(config.outputWidth, config.outputHeight);
        } else {
            cameraSettings.setPreviewSize(640, 480);
            cameraSettings.setOutputSize(cameraSettings.getPreviewWidth(), cameraSettings.getPreviewHeight());
        }
        configHelper.setVideoConfig(cameraSettings);
    }

    /**
     * The camera is opened on the main thread through OPEN_CAM and not on the caller's thread.
     */
    @Override
    public void startPreview() {
        if (rendererReady) {
            startPending = false;
            mainHandler.obtainMessage(Msg.OPEN_CAM).sendToTarget();
        } else {
            startPending = true;
        }
    }

    /**
     * Closes the camera on the calling thread; before the renderer is ready, this does nothing.
     */
    @Override
    public void stopPreview() {
        if (rendererReady) {
            closeCamera();
        }
    }

    @Override
    public void onDestroy() {
        // The camera is released before EGL teardown is queued.
        if (previewing) stopPreview();

        if (workHandler != null) {
            workHandler.obtainMessage(Msg.RELEASE_EGL).sendToTarget();
            // Pending draw requests are dropped so nothing renders after RELEASE_EGL is queued.
            workHandler.removeMessages(Msg.SURFACE_FRAME);
            workHandler = null;
        }
        if (thread != null) {
            // quitSafely lets messages that are already due, such as RELEASE_EGL, be handled
            // before the looper stops.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) thread.quitSafely();
            else thread.quit();
            thread = null;
        }
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        workHandler = null;
        previewerCallback = null;
        previewCallBack = null;
        textureCallBack = null;
        context = null;
    }

    @Override
    public boolean switchCamera() {
        // A switch already in progress returns false. The flag is cleared by the next frame the
        // new camera delivers, or at once when the new camera fails to open.
        if (!switchingCamera) {
            switchingCamera = true;
            if (null != camera) {
                // The callbacks and the preview texture are detached before release, so the old
                // camera stops feeding callbackBuffer and the shared SurfaceTexture.
                camera.setPreviewCallback(null);
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                try {
                    camera.setPreviewTexture(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                camera.release();
                camera = null;
            }
            int cameraCount = Camera.getNumberOfCameras();
            // The index cycles through all cameras. With two cameras, 1 becomes 0 and 0 becomes 1;
            // with one camera it stays 0. Camera.getNumberOfCameras returning 0 would make this a
            // division by zero.
            cameraId = (cameraId + 1) % cameraCount;
            switchingCamera = openCamera();
            return switchingCamera;
        }
        return false;
    }

    @Override
    public void cameraAutoFocus() {
        autoFocusAt(0, 0);
    }

    /**
     * The x and y arguments are not used. A single autofocus runs only on a rear camera already in
     * FOCUS_MODE_AUTO, its result is ignored and any exception is swallowed.
     */
    protected void autoFocusAt(float x, float y) {
        if (null != camera && !getCameraSettings().isFacingFront()) {
            try {
                String focusMode = camera.getParameters().getFocusMode();
                if (!focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) return;
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                    }
                });
            } catch (Exception ex) {
            }

        }
    }

    /**
     * Toggling beautify re-applies the current filter id, so setColorEffect rebuilds the sequence
     * with or without the beautify stage. Before the renderer is ready the call is ignored.
     */
    @Override
    public ICameraPreviewer enableBeautify(boolean enable) {
        if (rendererReady) {
            configHelper.setEnableBeautify(enable);
            setColorEffect(renderer.getFilterId() + "");
        }
        return this;
    }

    @Override
    public boolean isBeautifyEnabled() {
        // Reports false before the renderer is ready, even if the helper's flag is set.
        return rendererReady && configHelper.isEnableBeautify();
    }

    @Override
    public ICameraPreviewer setCameraZoomHandler(ICameraZoomHandler handler) {
        zoomHandler = handler;
        return this;
    }

    @Override
    public boolean isFacingFront() {
        return getCameraSettings().isFacingFront();
    }

    @Override
    public boolean getFlashMode() {
        // Returns the requested state, which may differ from the camera's when torch is
        // unsupported or no camera is open.
        return flashOn;
    }

    @Override
    public boolean setFlashMode(boolean enable) {
        // The flag is stored first, so applyCameraParameters applies it whenever a camera is
        // opened later.
        flashOn = enable;
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                List<String> flashModes = params.getSupportedFlashModes();
                // Torch support is the check for both states; a camera without torch is left
                // untouched even when turning off.
                if (ParamUtils.containsValue(Camera.Parameters.FLASH_MODE_TORCH, flashModes)) {
                    params.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "setFlashMode->" + e.getMessage() + "..");
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Returns a sorted copy, so callers can't reorder the internal list. It returns null until
     * fillFilterNames or addColorEffect has filled the list.
     */
    @Override
    public List<String> getSupportedColorEffects() {
        if (null != colorEffects) {
            List<String> effects = new ArrayList<>();
            effects.addAll(colorEffects);
            Collections.sort(effects, new CameraTextureView.NumericStringComparator(false));
            return effects;
        }
        return null;
    }

    /**
     * A non-numeric id falls back to filter 0. For example, "3" with beautify on and no texture
     * callback gives the sequence {3, BASE_FILTER_ID_BEAUTIFY}, and otherwise {3}. Calls before
     * the renderer is ready, or with an empty id, change nothing.
     */
    @Override
    public ICameraPreviewer setColorEffect(String effectId) {
        if (rendererReady && !TextUtils.isEmpty(effectId)) {
            int filterId = 0;
            try {
                filterId = Integer.parseInt(effectId);
            } catch (Exception e) {
            }
            int[] sequence;
            // The extra beautify stage is added only when beautify is on and no texture callback is
            // set.
            if (isBeautifyEnabled() && getTextureCallBack() == null) {
                sequence = new int[]{filterId, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
            } else {
                sequence = new int[]{filterId};
            }
            if (null != renderer) {
                renderer.setFilterSequence(sequence);
            }
        }
        return this;
    }

    /**
     * Builds a from and a to sequence under the same beautify rule as the single-effect form and
     * passes both with alpha to the renderer to blend. A non-numeric fromEffect becomes filter 0.
     */
    @Override
    public ICameraPreviewer setColorEffect(String fromEffect, String toEffect, double alpha) {
        if (rendererReady && !TextUtils.isEmpty(fromEffect) && !TextUtils.isEmpty(toEffect)) {
            int fromFilterId = 0;
            try {
                fromFilterId = Integer.parseInt(fromEffect);
            } catch (Exception e) {
            }
            int[] fromSequence;
            if (isBeautifyEnabled() && getTextureCallBack() == null) {
                fromSequence = new int[]{fromFilterId, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
            } else {
                fromSequence = new int[]{fromFilterId};
            }
            // falls back to the first effect when the second id is not a number
            int toFilterId = fromFilterId;
            try {
                toFilterId = Integer.parseInt(toEffect);
            } catch (Exception e) {
            }
            int[] toSequence;
            if (isBeautifyEnabled() && getTextureCallBack() == null) {
                toSequence = new int[]{toFilterId, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
            } else {
                toSequence = new int[]{toFilterId};
            }
            if (null != renderer) {
                renderer.setFilterMix(fromSequence, toSequence, alpha);
            }
        }
        return this;
    }

    @Override
    public int getMinExposureCompensation() {
        // Each exposure getter reads live camera parameters and reports 0 when no camera is open.
        if (null != camera) {
            Camera.Parameters parameters = camera.getParameters();
            if (null != parameters) {
                return parameters.getMinExposureCompensation();
            }
        }
        return 0;
    }

    @Override
    public int getMaxExposureCompensation() {
        if (null != camera) {
            Camera.Parameters parameters = camera.getParameters();
            if (null != parameters) return parameters.getMaxExposureCompensation();
        }
        return 0;
    }

    @Override
    public boolean setExposureCompensation(int value) {
        if (null != camera) {
            configHelper.setExposureCompensation(value);
            ParamUtils.setExposure(camera, value);
        }
        return false;
    }

    @Override
    public int getExposureCompensation() {
        if (null != camera) {
            Camera.Parameters parameters = camera.getParameters();
            if (null != parameters) return parameters.getExposureCompensation();
        }
        return 0;
    }

    @Override
    public ICameraPreviewer setPreviewCallBack(IRecorderPreivewCallBack callBack) {
        previewCallBack = callBack;
        return this;
    }

    @Override
    public ICameraPreviewer setTextureCallBack(IRecorderTextureCallBack callBack) {
        // The beautify stage is left out of sequences built while a texture callback is set; the
        // current sequence is rebuilt only on the next setColorEffect.
        textureCallBack = callBack;
        return this;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Msg.INIT_EGL:
                initEgl();
                break;
            case Msg.RELEASE_EGL:
                releaseEgl();
                break;
            case Msg.SURFACE_FRAME:
                // The frame is drawn into the offscreen surface and swapped. On KitKat and later,
                // the swap hands the frame to the ImageReader, whose listener then converts it.
                if (previewSurface != null) {
                    eglManager.makeCurrent(previewSurface);
                    renderer.drawFrame(null);
                    eglManager.swapBuffers(previewSurface);
                }
                break;
            case Msg.ATTACH_EGL:
                attachSurface();
                break;
            case Msg.SURFACE_SIZE:
                updateSurfaceSize(msg.arg1, msg.arg2);
                break;
            case Msg.SURFACE_PARAM:
                applyFilterParams((FilterParams) msg.obj);
                break;
            case Msg.DETACH_EGL:
                detachSurface();
                break;
            case Msg.INIT_CALL_BACK:
                if (previewerCallback != null)
                    previewerCallback.onPrepared(this, msg.arg1, null);
                break;
            case Msg.OPEN_CAM:
                openCamera();
                break;
            case Msg.CAMERA_ERROR:
                if (previewerCallback != null)
                    previewerCallback.onCamera(this, msg.arg1, null);
                break;
            default:
                LogUtil.w(TAG, "unknown msg what:" + msg.what);
                break;
        }
        return false;
    }

    /**
     * Runs on the worker thread and replaces any earlier EglManager. The ImageReader holds at most
     * one image, and its listener runs on the main handler. Any exception is reported as
     * onPrepared code -1; success is reported later, by onSurfaceReady.
     */
    private void initEgl() {
        try {
            if (null != eglManager) eglManager.release();
            eglManager = new EglManager();
            RecorderManager.Size size = getPreviewSize();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                imageReader = ImageReader.newInstance(size.width, size.height,
                        DeviceSupportUtils.getImageReaderFormat(),
                        1);
                imageReader.setOnImageAvailableListener(createImageListener(), mainHandler);
                previewSurface = eglManager.createWindowSurface(imageReader.getSurface());
            } else {
                previewSurface = eglManager.createPbufferSurface(size.width, size.height);
            }
            eglManager.makeCurrent(previewSurface);
            renderer.setupSurface(null, null);
            // The viewport uses getPreviewSize, so a display rotation of 90 or 270 swaps the
            // output width and height.
            renderer.setViewport(null, size.width, size.height);
        } catch (Exception e) {
            mainHandler.obtainMessage(Msg.INIT_CALL_BACK, -1, 0).sendToTarget();
        }
    }

    /**
     * The renderer's GL resources are destroyed while previewSurface is current, before the
     * surface and the EGL manager go away.
     */
    private void releaseEgl() {
        if (previewSurface != null) {
            eglManager.makeCurrent(previewSurface);
            renderer.destroySurface(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                imageReader.close();
            }
        }
        if (null != eglManager) {
            if (previewSurface != null) {
                eglManager.destroySurface(previewSurface);
                previewSurface = null;
            }
            eglManager.release();
            eglManager = null;
        }
    }

    /**
     * Runs on the worker thread with the same EglManager as the offscreen renderer and sets up
     * surfaceRenderer on the SurfaceView's window.
     */
    private void attachSurface() {
        eglSurface = eglManager.createWindowSurface(surfaceView.getHolder().getSurface());
        eglManager.makeCurrent(eglSurface);
        surfaceRenderer.setupSurface(null, null);

    }

    /**
     * Only the mirror renderer's viewport follows SurfaceView size changes; the offscreen viewport
     * keeps the output size.
     */
    private void updateSurfaceSize(int width, int height) {
        eglManager.makeCurrent(eglSurface);
        surfaceRenderer.setViewport(null, width, height);
    }

    /**
     * Non-null params come from onFilterParams and carry the main renderer's output to the mirror.
     * Null comes from notifyFrame(false) and just redraws. Messages that arrive while no
     * SurfaceView surface is attached are dropped.
     */
    private void applyFilterParams(FilterParams params) {
        if (eglSurface != null && surfaceRenderer != null) {
            eglManager.makeCurrent(eglSurface);
            if (null != params) surfaceRenderer.setFilterParams(params);
            else surfaceRenderer.drawFrame(null);
            eglManager.swapBuffers(eglSurface);
        }
    }

    /**
     * Does nothing unless a surface is attached, so a stray DETACH_EGL is harmless.
     */
    private void detachSurface() {
        if (eglSurface != null) {
            eglManager.makeCurrent(eglSurface);
            surfaceRenderer.destroySurface(null);
            eglManager.destroySurface(eglSurface);
            eglSurface = null;
        }

    }


    @Override
    public void onSurfaceReady(GL2Renderer target,
                               SurfaceTexture surfaceTexture,
                               EGLContext eglSharedContext,
                               int textureId) {
        // Only the main renderer's readiness matters here; the mirror renderer's callback is
        // ignored.
        if (target == renderer) {
            this.surfaceTexture = surfaceTexture;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Frame signals are delivered on the main handler from Lollipop on. Below that,
                // the listener is only registered from a task on the main thread.
                this.surfaceTexture.setOnFrameAvailableListener(this, mainHandler);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CameraPreviewer.this.surfaceTexture.setOnFrameAvailableListener(CameraPreviewer.this);
                    }
                });
            }
            rendererReady = true;
            // Camera index 1 is chosen when front is enabled and more than one camera exists;
            // otherwise index 0.
            if (configHelper.isEnableFront() && Camera.getNumberOfCameras() > 1)
                this.cameraId = 1;
            else
                this.cameraId = 0;
            mainHandler.obtainMessage(Msg.INIT_CALL_BACK, 1, 0).sendToTarget();
            // Replays a startPreview that arrived before the renderer was ready.
            if (startPending) startPreview();
        }
    }

    @Override
    public void onSurfaceDestroyed(GL2Renderer target) {
        if (target == renderer) {
            rendererReady = false;
        }
    }

    @Override
    public String[] listFilters() throws IOException {
        // Lists the entries of the "filter" asset folder.
        return context.getResources().getAssets().list("filter");
    }

    /**
     * Appends "0" to "4" on every call without checking for duplicates, so calling it twice lists
     * each id twice.
     */
    @Override
    public void fillFilterNames() {
        if (colorEffects == null) {
            colorEffects = new ArrayList<>();
        }
        colorEffects.add("0");
        colorEffects.add("1");
        colorEffects.add("2");
        colorEffects.add("3");
        colorEffects.add("4");
    }

    /**
     * Returns the live list, not a copy. For example, a first addColorEffect(7, false) gives
     * [0,1,2,3,4,7]. A later addColorEffect(8, false) gives [0,1,2,3,4,7,8], and addColorEffect(8,
     * true) gives [0,1,2,3,4,8].
     */
    @Override
    public List<String> addColorEffect(int color, boolean clear) {
        if (colorEffects == null) {
            colorEffects = new ArrayList<>();
            fillFilterNames();
        } else if (clear) {
            colorEffects.clear();
            fillFilterNames();
        }
        colorEffects.add(color + "");
        return colorEffects;
    }

    @Override
    public void onFilterParams(GL2Renderer target,
                               EGLContext eglContext,
                               SurfaceTexture surfaceTexture,
                               FilterParams params) {
        if (target == renderer) {
            if (null != surfaceRenderer) {
                // A texture id of 0 is replaced with the main renderer's texture, so the mirror
                // draws from the main renderer's texture.
                if (params.textureId == 0) params.textureId = target.getTextureId();
                workHandler.obtainMessage(Msg.SURFACE_PARAM, params).sendToTarget();
            }
        }
    }


    /**
     * Event 1 is treated as a finished frame. The main renderer queues SURFACE_FRAME, and the
     * mirror renderer queues SURFACE_PARAM without params.
     */
    @Override
    public void onRendererEvent(GL2Renderer render, int what) {
        if (what == 1) {
            notifyFrame(render == renderer);
        }
    }

    @Override
    public CameraSettings getCameraSettings() {
        // Returns the helper's settings object itself; choosePreviewSize and setFacingFront change
        // it in place.
        return configHelper.getVideoConfig();
    }

    /**
     * No pause state is kept: setPaused does nothing and isPaused always returns false.
     */
    @Override
    public void setPaused(boolean isPaused) {
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void scheduleRefresh() {
    }

    @Override
    public void refreshPreview() {

    }

    @Override
    public void flushRestart() {

    }


    @Override
    public RdMediaPlayer[] getMediaPlayers() {
        return null;
    }

    @Override
    public int getDisplayRotation() {
        // Rotation in degrees for cameraId, passed to setDisplayOrientation and used to decide
        // whether getPreviewSize swaps its sides.
        return ParamUtils.getRotationOffset(context, cameraId);
    }

    @Override
    public RectF getCameraTarget() {
        return null;
    }

    @Override
    public float getCameraTargetOffset() {
        return 0;
    }

    @Override
    public RecorderManager.Size getPreviewSize() {
        CameraSettings cs = getCameraSettings();
        // For example, with an output of 720x1280 and a rotation of 90, the result is 1280 wide
        // and 720 high; at a rotation of 0 or 180 it stays 720x1280.
        return getDisplayRotation() % 180 != 0 ? new RecorderManager.Size(cs.getOutputHeight(), cs.getOutputWidth()) :
                new RecorderManager.Size(cs.getOutputWidth(), cs.getOutputHeight());
    }

    @Override
    public IRecorderTextureCallBack getTextureCallBack() {
        return textureCallBack;
    }

    @Override
    public Object getEncoderLock() {
        // The main handler object doubles as the lock object that callers synchronize on.
        return mainHandler;
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public ICameraPreviewer setBeautifyLevel(int level) {
        configHelper.setBeauitifyLevel(level);
        return this;
    }

    @Override
    public int getBeautifyLevel() {
        return configHelper.getBeautifyLevel();
    }

    @Override
    public float[] getShowRects() {
        return new float[0];
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public void recycleFaceBitmap() {
    }

    @Override
    public InputStream openStream(String fileName) throws IOException {
        // Names starting with "filter" are read from the app's assets; anything else is opened as
        // a file path.
        if (fileName.startsWith("filter")) {
            return context.getResources().getAssets().open(fileName);
        }
        return new FileInputStream(fileName);
    }

    @Override
    public Map<String, String> getFilterMap() {
        return null;
    }

    /**
     * Runs on the main thread or from switchCamera. The order is: pass the camera to the zoom
     * handler, pick the preview size, which also sets facing, apply parameters, then size the
     * callback buffer and start the preview. A null camera returns false without an error
     * callback.
     */
    private boolean openCamera() {
        try {
            if (CoreUtils.hasFroyo()) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }

            if (null == camera) {
                return false;
            }
            if (zoomHandler != null) {
                zoomHandler.setMainCamera(camera);
            }
            choosePreviewSize();
            applyCameraParameters();
            if (zoomHandler != null) {
                zoomHandler.initializeZoom();
            }
            // Facing is known here only because choosePreviewSize has just updated it for
            // cameraId.
            renderer.setFrontFacing(getCameraSettings().isFacingFront());
            if (surfaceRenderer != null)
                surfaceRenderer.setFrontFacing(getCameraSettings().isFacingFront());
            camera.setDisplayOrientation(getDisplayRotation());
            try {
                // For example, a 1280x720 preview gives 1280 * 720 * 1.5 = 1382400 bytes.
                callbackBuffer = new byte[(int) (getCameraSettings().getPreviewWidth() * getCameraSettings().getPreviewHeight() * 1.5f)];
                camera.addCallbackBuffer(callbackBuffer);
                camera.setPreviewCallbackWithBuffer(this);
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                e.printStackTrace();
                // The exception is rethrown so the outer catch closes the camera and reports
                // CAMERA_ERROR.
                throw e;
            }
            // Marks a fresh preview stream before frames begin arriving on the SurfaceTexture.
            renderer.setPreviewReset(true);
            camera.startPreview();
            previewing = true;
            cameraAutoFocus();
        } catch (Exception e) {
            // Any failure while opening releases the camera and is reported as onCamera with code
            // -2 on the main thread.
            closeCamera();
            mainHandler.obtainMessage(Msg.CAMERA_ERROR, -2, 0).sendToTarget();
            return false;
        }
        return true;
    }

    /**
     * Stops the preview only if it was started, then releases the camera; with no camera open, it
     * does nothing.
     */
    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            if (previewing) {
                camera.stopPreview();
                previewing = false;
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * Sets auto focus if supported, else continuous-video focus, plus auto white balance, spot
     * metering on front cameras when the vendor key lists it, zoom, flash and stabilization. Any
     * exception is logged and returns false, and openCamera does not check the result.
     */
    @SuppressLint("NewApi")
    private boolean applyCameraParameters() {
        if (null == camera) {
            LogUtil.i(TAG, "The Camera is closed the time!");
            return false;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            // Camera.Parameters fps ranges are scaled by 1000, so 30000 means 30 frames per
            // second.
            ParamUtils.setPreviewFpsRange(params, 30 * 1000);
            List<String> focusModes = params.getSupportedFocusModes();
            if (ParamUtils.containsValue(Camera.Parameters.FOCUS_MODE_AUTO, focusModes))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            else if (ParamUtils.containsValue(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, focusModes))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

            // white balance
            params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

            // exposure mode
            if (isFacingFront()) {
                // Raw parameter keys are read and set by string, and only when the camera
                // advertises the value.
                String exposureModes = params.get("auto-exposure-values");
                if (exposureModes != null && exposureModes.contains("spot-metering")) {
                    params.set("auto-exposure", "spot-metering");
                }
            }

            // zoom
            if (params.isZoomSupported() && null != zoomHandler) {
                params.setZoom(zoomHandler.getZoomValue());
            }

            String flashMode = flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (ParamUtils.containsValue(flashMode, params.getSupportedFlashModes()))
                params.setFlashMode(flashMode);

            if ("true".equals(params.get("video-stabilization-supported"))) {
                params.set("video-stabilization", "true");
            }
            camera.setParameters(params);
            // The saved exposure compensation is applied after the main parameter set, so it
            // survives reopen and camera switches.
            ParamUtils.setExposure(camera, configHelper.getExposureCompensation());
        } catch (Exception e) {
            VideoConfig.writeLog("setCameraParameters->" + e.getMessage() + "..");
            return false;
        }
        return true;
    }

    /**
     * Low-preview or low-beautify mode takes CameraBaseView's default size, or 1280x720 if none is
     * found. Otherwise the configured size is adjusted to a supported one. If that fails, the
     * fallback tries again starting from 1280x720. The chosen size is written both to the camera
     * and to the shared settings, and facing is refreshed from CameraInfo at the end.
     */
    private void choosePreviewSize() {
        int defaultWidth = 1280;
        int defaultHeight = 720;
        try {
            Camera.Parameters params = camera.getParameters();
            if (configHelper.isEnableLowPreview() || configHelper.isEnableLowBeautify()) {
                Camera.Size size = CameraBaseView.chooseDefaultPreviewSize(camera, params.getSupportedPreviewSizes());
                if (null != size) {
                    params.setPreviewSize(size.width, size.height);
                    getCameraSettings().setPreviewSize(size.width, size.height);
                } else {
                    params.setPreviewSize(defaultWidth, defaultHeight);
                    getCameraSettings().setPreviewSize(defaultWidth, defaultHeight);
                }

            } else {
                Camera.Size size = camera.new Size(getCameraSettings().getPreviewWidth(),
                        getCameraSettings().getPreviewHeight());
                ParamUtils.adjustSize(size, params.getSupportedPreviewSizes());
                getCameraSettings().setPreviewSize(size.width, size.height);
                params.setPreviewSize(getCameraSettings().getPreviewWidth(),
                        getCameraSettings().getPreviewHeight());
            }
            camera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "preparePreview->" + e.getMessage() + "..");
            Camera.Size size = camera.new Size(defaultWidth, defaultHeight);
            Camera.Parameters params = this.camera.getParameters();
            if (configHelper.isEnableLowPreview() || configHelper.isEnableLowBeautify()) {
                Camera.Size lowSize = CameraBaseView.chooseDefaultPreviewSize(camera, params.getSupportedPreviewSizes());
                if (null != lowSize) {
                    params.setPreviewSize(lowSize.width, lowSize.height);
                    getCameraSettings().setPreviewSize(lowSize.width, lowSize.height);
                } else {
                    ParamUtils.adjustSize(size, params.getSupportedPreviewSizes());
                    params.setPreviewSize(size.width, size.height);
                    getCameraSettings().setPreviewSize(size.width, size.height);
                }
            } else {
                ParamUtils.adjustSize(size, params.getSupportedPreviewSizes());
                params.setPreviewSize(size.width, size.height);
                getCameraSettings().setPreviewSize(size.width, size.height);
            }
            camera.setParameters(params);
        }
        if (CoreUtils.hasFroyo()) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            // Facing is updated here for the newly opened camera and is read afterwards by
            // applyCameraParameters, the renderers and autofocus.
            getCameraSettings().setFacingFront(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            getCameraSettings().setFacingFront(false);
        }
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (null != this.camera) {
            if (previewCallBack != null) {
                CameraSettings set = getCameraSettings();
                // A frame whose length differs from the callback buffer is reported as null with a
                // size of 0x0.
                if (null == data || data.length != callbackBuffer.length)
                    previewCallBack.onPreviewFrame(null, 0, 0);
                else
                    previewCallBack.onPreviewFrame(data, set.getPreviewWidth(), set.getPreviewHeight());
            }
            // The buffer is handed back every time, because setPreviewCallbackWithBuffer delivers
            // no frame without a queued buffer.
            this.camera.addCallbackBuffer(callbackBuffer);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The first frame after a switch resets the renderer's preview state and ends the switch.
        if (switchingCamera) {
            renderer.setPreviewReset(true);
            switchingCamera = false;
        }
        notifyFrame(true);
    }

    private void notifyFrame(boolean mainSurface) {
        if (workHandler != null) {
            // The frame kind decides the message: a main-renderer frame queues SURFACE_FRAME, and
            // any other queues SURFACE_PARAM without params, which redraws the mirror.
            int what = mainSurface ? Msg.SURFACE_FRAME : Msg.SURFACE_PARAM;
            workHandler.obtainMessage(what).sendToTarget();
        }
    }

    /**
     * Returns null below KitKat; initEgl calls this only on KitKat or later.
     */
    private ImageReader.OnImageAvailableListener createImageListener() {
        ImageReader.OnImageAvailableListener imageListener = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            imageListener = new ImageReader.OnImageAvailableListener() {
                // These fields persist across images. imageData is allocated from the first image
                // and reused, and onImageAvailable hands that same array out for every image.
                private PixelFormat pixelFormat = null;
                private Rect cropRect = null;
                byte[] imageData;

                /**
                 * Callback that is called when a new image is available from ImageReader.
                 *
                 * @param reader the ImageReader the callback is associated with.
                 */
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onImageAvailable(ImageReader reader) {
                    try {
                        final android.media.Image image = reader.acquireNextImage();
                        if (null != image) {
                            final byte[] imageData = convertImage(image);
                            if (previewerCallback != null) {
                                // cropRect has been filled by convertImage just before, so the
                                // size passed is the cropped size.
                                previewerCallback.onPreviewFrame(CameraPreviewer.this, image.getFormat(), imageData, cropRect.width(), cropRect.height());
                            }
                            image.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }


                /**
                 * convert android.media.Image to byte array
                 *
                 * @param img The android.media.Image object to be converted.
                 * @return byte array of image data in the format defined by {@code img}
                 */
                @TargetApi(Build.VERSION_CODES.KITKAT)
                private byte[] convertImage(android.media.Image img) {
                    Assert.assertNotNull("Invalid image:", img);
                    int format = img.getFormat();
                    int width = img.getWidth();
                    int height = img.getHeight();

                    if (cropRect == null) {
                        cropRect = new Rect();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cropRect.set(img.getCropRect());
                        width = cropRect.width();
                        height = cropRect.height();
                    } else {
                        cropRect.set(0, 0, width, height);
                    }

                    Image.Plane[] planes = img.getPlanes();

                    // Check image validity
                    Assert.assertTrue("Fail to get image planes", planes != null && planes.length > 0);

                    // According to android.graphics.ImageFormat, we can get the bits per pixel
                    int bpp = -1;
                    if (pixelFormat == null) {
                        pixelFormat = new PixelFormat();
                    }

                    try {
                        // If PixelFormat rejects the format, the bits per pixel come from
                        // ImageFormat.
                        PixelFormat.getPixelFormatInfo(format, pixelFormat);
                        bpp = pixelFormat.bitsPerPixel;
                    } catch (Exception e) {
                        bpp = ImageFormat.getBitsPerPixel(format);
                    }
                    if (null == imageData) {
                        imageData = new byte[width * height * bpp / 8];
                    }
                    LogUtil.v(TAG, "get m_aImageData from " + (planes.length) + " planes");
                    int offset = 0;
                    for (int i = 0; i < planes.length; i++) {
                        // chroma planes are subsampled by 2 in both directions
                        int shift = i == 0 ? 0 : 1;
                        ByteBuffer buffer = planes[i].getBuffer();
                        Assert.assertNotNull("Fail to get bytebuffer from plane", buffer);
                        int rowStride = planes[i].getRowStride();
                        int pixelStride = planes[i].getPixelStride();
                        int w = cropRect.width() >> shift;
                        int h = cropRect.height() >> shift;
                        // Starts each plane at the crop origin; for chroma planes, the crop top
                        // and left are halved to match the subsampled grid.
                        buffer.position(rowStride * (cropRect.top >> shift) + pixelStride * (cropRect.left >> shift));
                        for (int row = 0; row < h; row++) {
                            int bytesPerPixel = bpp / 8;
                            int len;
                            // Tightly packed rows are copied in one read; interleaved rows are
                            // read whole and then every pixelStride-th byte is kept.
                            if (pixelStride == bytesPerPixel) {
                                len = w * bytesPerPixel;
                                buffer.get(imageData, offset, len);
                                offset += len;
                            } else {
                                byte[] rowData = new byte[planes[0].getRowStride()];
                                // Reads up to the last pixel's final byte, not a full stride. For
                                // example, w = 640 with pixelStride 2 and 1 byte per pixel reads
                                // 1279 bytes.
                                len = (w - 1) * pixelStride + bytesPerPixel;
                                buffer.get(rowData, 0, len);
                                for (int col = 0; col < w; col++) {
                                    imageData[offset++] = rowData[col * pixelStride];
                                }
                            }
                            // Skips the row padding between rows but not after the last row, whose
                            // padding may be absent from the buffer.
                            if (row < h - 1) {
                                buffer.position(buffer.position() + rowStride - len);
                            }
                        }
                    }
                    return imageData;
                }

            };
        return imageListener;
    }


    /**
     * Each SurfaceView event is forwarded to the worker thread, so all EGL calls for the mirror
     * happen there.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            workHandler.obtainMessage(Msg.ATTACH_EGL).sendToTarget();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            workHandler.obtainMessage(Msg.SURFACE_SIZE, width, height).sendToTarget();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            workHandler.obtainMessage(Msg.DETACH_EGL).sendToTarget();
        }
    };


}
