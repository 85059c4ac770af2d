/*
 * Shows an Android Camera preview in a FrameLayout and drives a Recorder from it. The camera is
 * opened and configured, a preview size is chosen, and microphone PCM is captured on an
 * AudioThread that feeds the recorder. Starting takes two steps: startRecording configures the
 * recorder and marks audio pending, then, once started is true, startAudioRecording launches
 * capture and posts MSG_AUDIO_READY so audioHandler calls recorder.startRecord. Capture failures
 * come back through MSG_AUDIO_FAILED and recorder failures through handleMessage. Face detection,
 * OSD rendering, focus regions and orientation tracking all read the shared cameraSettings and the
 * rotation from getTotalRotation.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.config.AudioConfig;
import com.rd.recorder.config.CameraSettings;
import com.rd.recorder.utils.RecorderUtils;
import com.rd.recorder.utils.VideoConfig;
import com.rd.recorder.utils.ParamUtils;

import java.io.IOException;
import java.util.List;

/**
 * Camera View
 */
abstract class CameraBaseView extends FrameLayout implements Handler.Callback {

    /**
     * Set through setZoomHandler and handed the new camera on each successful openCamera.
     * applyCameraParameters reads its zoom value back.
     */
    protected ICameraZoomHandler zoomHandler;
    protected final Recorder recorder;
    /**
     * 录制状态
     */
    protected boolean recording;
    /**
     * Null while the camera is closed; most methods below check for null before touching it.
     */
    protected Camera camera;
    /**
     * 当前前后置摄像头标示
     */
    protected int cameraId;
    /**
     * 摄像头设置参数
     */
    private CameraSettings cameraSettings;
    /**
     * Remembered across camera reopen, so applyCameraParameters can restore the torch state on the
     * next open.
     */
    private boolean flashTorchOn;
    /**
     * Applied to the camera only when the camera lists the value among its supported color
     * effects.
     */
    private String colorEffect = "none";
    private Handler handler;
    protected boolean enabled = true;
    /**
     * Gate for beginning audio capture and for the OSD render loop. While it is false,
     * startRecording only leaves audio marked as pending.
     */
    protected boolean started = false;
    protected int defaultRotation = 90;
    private FaceDetectionForwarder faceListener;
    protected OSDBuilder osdBuilder;
    private boolean usesTextureView = true;
    protected ICustomData customData;
    View osdView;

    private boolean focusEnabled = false;
    private boolean autoFocus = false;
    private boolean autoFocusRecording = false;

    protected abstract void setCustomData(ICustomData data);

    protected abstract void initPreview();

    protected abstract void releasePreview();

    /**
     * 获取当前录制的旋转角度，由需要一定的角度为90的整数倍
     *
     * @return
     */
    public boolean isRotated90() {
        // True when the combined rotation is 90 or 270. For example, 180 + 90 = 270 gives true,
        // while 270 + 90 wraps to 0 and gives false. OSD layout and focus code use this to swap
        // width and height.
        return getTotalRotation() % 180 != 0;
    }

    /**
     * Runs the two refreshes that depend on preview size and rotation: the overlay layout and the
     * focus region.
     */
    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshOsd();
            updateFocusRegion();
        }
    };

    public void onOrientationChanged() {
        if (null != osdBuilder) {
            osdBuilder.onOriChange(osdView);
        }
    }

    /**
     * Refreshes the overlay view through the builder, then the render task's cached width, height
     * and offsets, so the next render pass uses the new geometry.
     */
    public void refreshOsd() {
        if (null != osdBuilder) {
            osdBuilder.updateView(osdView, isRotated90());
        }
        if (null != osdRenderTask) {
            osdRenderTask.refreshParams();
        }
    }

    protected abstract RecorderManager.Size getPreviewSize();

    /**
     * Focus and orientation options are read from the manager's config once, here. The fallback
     * preview size is 1280x720 for the texture-view subclass and 640x480 otherwise; preparePreview
     * uses it when the configured size cannot be applied. The Recorder gets a Handler that uses
     * this view as its callback, so its message 1 reaches handleMessage below.
     */
    public CameraBaseView(Context context) {
        super(context);
        usesTextureView = this instanceof CameraTextureView;
        Context appContext = context.getApplicationContext();
        if (RecorderManager.getInstance().orientationEnabled) {
            orientationListener = new OrientationListener(appContext, SensorManager.SENSOR_DELAY_NORMAL);
        }
        autoFocus = RecorderManager.getInstance().getConfig().isEnableAutoFocus();
        autoFocusRecording = RecorderManager.getInstance().getConfig().isEnableAutoFocusRecording();
        focusEnabled = autoFocus || autoFocusRecording;
        audioPending = false;
        faceHandler = new FaceHandler();
        if (usesTextureView) {
            previewSize = new int[]{1280, 720};
        } else {
            previewSize = new int[]{640, 480};
        }
        handler = new Handler(this);
        recorder = new Recorder(context, 0, handler);
        faceListener = new FaceDetectionForwarder(faceHandler);

        // Camera index 1 is chosen only when more than one camera exists and the config enables
        // the front camera; every other case opens index 0.
        if (getCameraCount() > 1) {
            if (RecorderManager.getInstance().getConfig().isEnableFront()) {
                cameraId = 1;
            } else {
                cameraId = 0;
            }
        } else {
            cameraId = 0;
        }
    }

    protected FaceHandler faceHandler = null;

    public void resetFocus() {
        FocusHelper.reset();
    }

    /**
     * Message 501 carries the detected Camera.Face array. Any FaceTask still queued is removed
     * before the new one is posted, so only the latest face set gets drawn. Nothing happens until
     * startFaceDetection has created faceTask.
     */
    class FaceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 501:
                    // 更新面部检测
                    Camera.Face faces[] = (Camera.Face[]) msg.obj;
                    if (null != faceTask) {
                        faceTask.setFaces(faces);
                        removeCallbacks(faceTask);
                        post(faceTask);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Holds the latest bitmap produced by FocusHelper.drawFaces; each face update replaces it.
     */
    protected Bitmap faceBitmap = null;
    private FaceTask faceTask;

    private class FaceTask implements Runnable {
        Camera.Face[] faces;

        public void setFaces(Camera.Face[] faces) {
            this.faces = faces;
        }

        @Override
        public void run() {
            faceBitmap = FocusHelper.drawFaces(faces);
        }
    }

    /**
     * 设置放大控制器
     *
     * @param zoomHandler
     */
    public void setZoomHandler(ICameraZoomHandler zoomHandler) {
        this.zoomHandler = zoomHandler;
    }

    /**
     * 是否开始录制
     *
     * @return
     */
    public boolean isRecording() {
        // Recording here means the recorder reports ready. A start that is still waiting for audio
        // counts as preparing instead.
        if (null == recorder) {
            return false;
        }
        return recorder.isReady();
    }

    /**
     * 录制是否准备
     *
     * @return
     */
    public boolean isPreparing() {
        // A running audio thread counts as preparing and takes precedence over the recorder's own
        // starting flag.
        if (null != audioThread) {
            return audioThread.isRunning();
        }
        if (null == recorder) {
            return false;
        }
        return recorder.isStarting();
    }

    /**
     * 录制是否暂停
     *
     * @return
     */
    public boolean isPausing() {
        if (null == recorder) {
            return false;
        }
        return recorder.isPaused();
    }

    protected abstract void setBeautifyEnabled(boolean enabled);

    /**
     * 获取摄像头信息
     *
     * @return
     */
    protected CameraSettings getCaptureParameters() {
        // Lazily caches the config's video settings. openCamera, clearCaptureParameters and
        // cleanup drop the cache, so the next call rereads the config.
        if (null == cameraSettings) {
            cameraSettings = RecorderManager.getInstance().getConfig().getVideoConfig();
        }
        return cameraSettings;
    }

    /**
     * 清除摄像头信息
     */
    void clearCaptureParameters() {
        cameraSettings = null;
    }

    /**
     * 获取摄像头数量
     *
     * @return
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public int getCameraCount() {
        // Devices without the multi-camera API are treated as having a single camera.
        if (CoreUtils.hasFroyo()) {
            return Camera.getNumberOfCameras();
        }
        return 1;
    }

    /**
     * 打开摄像头
     */
    protected void openCamera() {
        // The cached settings are cleared first so this open reads the current config. A failure
        // in open, configure or preview start releases the partly opened camera, leaves camera
        // null and reports a camera-source RecorderStateException with code -2 instead of
        // throwing.
        try {
            cameraSettings = null;
            if (CoreUtils.hasFroyo()) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
            configureRecorder();
            startPreview();
            if (zoomHandler != null) {
                zoomHandler.setMainCamera(camera);
                zoomHandler.initializeZoom();
            }
        } catch (Exception e) {
            if (null != camera) {
                camera.release();
            }
            camera = null;
            RecorderManager.getInstance().sendRecordException(getContext(), RecorderCore.RECORDER_SOURCE_TYPE_CAMERA, new RecorderStateException(-2, e.getMessage()));
        }
    }

    protected abstract void onPreviewReady();

    protected abstract void startPreview() throws IOException;

    /**
     * 配置录制器
     */
    protected void configureRecorder() {
        // Order matters here. preparePreview writes the chosen preview size into cameraSettings
        // before configure reads it back, and the camera parameters are applied before the
        // recorder copies the settings.
        preparePreview();
        applyCameraParameters();
        //帧率不超过30帧
        CameraSettings settings = getCaptureParameters();
        settings.configure(settings.getPreviewWidth(), settings.getPreviewHeight(), true);
        // A configured 60 fps becomes 30, while 24 stays 24.
        settings.setFrameRate(Math.min(30, settings.getFrameRate()));
        recorder.setCameraSettings(settings);
        recorder.setHardwareEncoding(RecorderManager.getInstance().getConfig().isEnableHW());
        recorder.setAudioConfig(RecorderManager.getInstance().getConfig().getAudioConfig());
        recorder.setRotation(getTotalRotation());
    }

    private int[] previewSize = null;

    /**
     * Needs an open camera. The getCaptureParameters call at the top also fills the cameraSettings
     * field that the rest of the method writes to directly.
     */
    protected void preparePreview() {
        CameraSettings settings = getCaptureParameters();
        int width = previewSize[0];
        int height = previewSize[1];
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRecordingHint(RecorderManager.getInstance().getConfig().isEnableRecordingHint());
            Size size = null;
            // Low-preview mode applies when the config enables it or the manager reports low
            // beautify for the device. It takes the size from chooseDefaultPreviewSize; otherwise
            // the configured size is passed through ParamUtils.adjustSize against the sizes the
            // camera supports.
            if (RecorderManager.getInstance().getConfig().isEnableLowPreview() || RecorderManager.getInstance().isDeviceLowBeautifyEnabled()) {
                size = chooseDefaultPreviewSize(camera, parameters.getSupportedPreviewSizes());
                if (null != size) {
                    parameters.setPreviewSize(size.width, size.height);
                    cameraSettings.setPreviewSize(size.width, size.height);
                } else {
                    parameters.setPreviewSize(width, height);
                    cameraSettings.setPreviewSize(width, height);
                }
            } else {
                size = camera.new Size(settings.getPreviewWidth(), settings.getPreviewHeight());
                ParamUtils.adjustSize(size, parameters.getSupportedPreviewSizes());
                cameraSettings.setPreviewSize(size.width, size.height);
                parameters.setPreviewSize(cameraSettings.getPreviewWidth(), cameraSettings.getPreviewHeight());
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            VideoConfig.writeLog(CameraBaseView.this.toString() + "preparePreview-Exception" + e.getMessage() + "..");
            LogUtil.e("CameraCoderBaseView", "preparePreview->" + e.getMessage() + "..");
            Size size = camera.new Size(width, height);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRecordingHint(RecorderManager.getInstance().getConfig().isEnableRecordingHint());
            if (RecorderManager.getInstance().getConfig().isEnableLowPreview() || RecorderManager.getInstance().isDeviceLowBeautifyEnabled()) {
                Size defaultSize = chooseDefaultPreviewSize(camera, parameters.getSupportedPreviewSizes());
                if (null != defaultSize) {
                    parameters.setPreviewSize(defaultSize.width, defaultSize.height);
                    cameraSettings.setPreviewSize(defaultSize.width, defaultSize.height);
                } else {
                    ParamUtils.adjustSize(size, parameters.getSupportedPreviewSizes());
                    parameters.setPreviewSize(size.width, size.height);
                    cameraSettings.setPreviewSize(size.width, size.height);
                }
            } else {
                ParamUtils.adjustSize(size, parameters.getSupportedPreviewSizes());
                parameters.setPreviewSize(size.width, size.height);
                cameraSettings.setPreviewSize(size.width, size.height);
            }
            camera.setParameters(parameters);
        }

        // Facing is read from CameraInfo for the open camera id; autoFocusAt and
        // applyCameraParameters branch on this flag.
        if (CoreUtils.hasFroyo()) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            cameraSettings.setFacingFront(info.facing == CameraInfo.CAMERA_FACING_FRONT);
        } else {
            cameraSettings.setFacingFront(false);
        }
        setBeautifyEnabled(RecorderManager.getInstance().getConfig().isEnableBeautify());
        RecorderManager.getInstance().refreshPreviewPadding();
    }

    protected Runnable previewRunnable = new Runnable() {
        @Override
        public void run() {
             RecorderManager.getInstance().refreshPreviewPadding();
        }
    };

    /**
     * Returns a new 640x480 Size unless the camera lists 640x360, in which case the height becomes
     * 360. A list of 1280x720 and 640x360 yields 640x360. A list without 640x360 yields 640x480,
     * even when 640x480 itself is not listed.
     */
    static Size chooseDefaultPreviewSize(Camera camera, List<Size> supportedVideoSizes) {
        int num = supportedVideoSizes.size();
        Size size = camera.new Size(640, 480);
        for (int i = 0; i < num; i++) {
            Size s = supportedVideoSizes.get(i);
            if (s.width == 640 && s.height == 360) {
                size.height = s.height;
                break;
            }
        }
        return size;
    }

    Runnable faceDetectTask = new Runnable() {
        @Override
        public void run() {
            startFaceDetection();
        }
    };

    protected boolean faceDetected = false;

    public boolean isFaceDetected() {
        return faceDetected;
    }

    /**
     * When the camera's display rotation is 90 or 270, the preview dimensions are passed swapped.
     * A 1280x720 preview with rotation 90 gives FocusHelper 720 by 1280.
     */
    public void updateFocusRegion() {
        CameraSettings settings = getCaptureParameters();
        if (getCameraDisplayRotation() % 180 != 0) {
            FocusHelper.updateRegion(getContext(), cameraId, getTotalRotation(), settings.getPreviewHeight(), settings.getPreviewWidth());
        } else {
            FocusHelper.updateRegion(getContext(), cameraId, getTotalRotation(), settings.getPreviewWidth(), settings.getPreviewHeight());
        }
    }

    /**
     * 启动面部检测
     *
     * @return
     */
    public boolean startFaceDetection() {
        // Calling this while detection already runs only refreshes the focus region. A successful
        // start registers the forwarder, sets both flags and creates a fresh FaceTask for
        // FaceHandler; a failure clears both flags. The result is faceDetected.
        try {
            if (null != camera) {
                updateFocusRegion();
                if (!faceDetectStarted) {
                    try {
                        camera.setFaceDetectionListener(faceListener);
                        camera.startFaceDetection();
                        faceDetectStarted = true;
                        faceDetected = true;
                        faceTask = new FaceTask();
                    } catch (Exception e) {
                        e.printStackTrace();
                        faceDetectStarted = false;
                        faceDetected = false;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            faceDetectStarted = false;
            faceDetected = false;
        }
        return faceDetected;
    }

    private boolean faceDetectStarted = false;

    /**
     * The camera is touched only when detection was both started and detected. The listener is
     * detached even if stopping throws. In every state, the onCameraReleased hook and a focus
     * reset follow, and the result is true.
     */
    protected boolean stopFaceDetection() {
        if (null != camera && faceDetectStarted && faceDetected) {
            try {
                camera.stopFaceDetection();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera.setFaceDetectionListener(null);
        }
        faceDetectStarted = false;
        onCameraReleased();
        resetFocus();
        return true;
    }

    protected abstract void onCameraReleased();

    /**
     * 判断是否开启了面部检测
     *
     * @return
     */
    public boolean isFaceDetectStarted() {
        return faceDetectStarted;
    }

    /**
     * 暂停录制
     *
     * @return
     */
    public int pauseRecord() {
        // Return codes: -1 no recorder, -2 not recording, -3 already paused. Otherwise the
        // recorder's own pause result is returned.
        if (null == recorder) {
            return -1;
        }
        if (!recorder.isReady()) {
            return -2;
        }
        if (recorder.isPaused()) {
            return -3;
        }
        return recorder.pauseRecord();
    }

    /**
     * 继续录制
     *
     * @return
     */
    public int continueRecord() {
        // Codes: -1 no recorder, -2 not recording, -3 not paused. Otherwise the result of
        // resumeRecord() is returned.
        if (null == recorder) {
            return -1;
        }
        if (!recorder.isReady()) {
            return -2;
        }
        if (!recorder.isPaused()) {
            return -3;
        }
        return recorder.resumeRecord();
    }

    /**
     * 开始录制视频
     *
     * @param liveUrl liveUrl 直播推流地址
     * @param pathUrl 本地录制路径
     * @param maxDur  允许录制的最大视频时长
     * @throws RecorderStateException
     */
    public void startRecording(int type, final String liveUrl, final String pathUrl, double maxDur) throws RecorderStateException {

        // The record type is stored on the recorder before any check runs, including when a later
        // check throws.
        recorder.setRecordType(type);

        // A start already in progress, or a recording already running, is rejected with code -4.
        if (recorder.isStarting()) {
            throw new RecorderStateException(-4, "\u5f55\u5236\u51c6\u5907\u4e2d..");
        }
        if (recorder.isReady()) {
            throw new RecorderStateException(-4, "\u5f55\u5236\u8fdb\u884c\u4e2d..");
        }

        // Type 1 needs a non-empty address starting with rtmp, else code -9. The network check
        // below then gives -6 when no connection is reported.
        if (type == 1 && (TextUtils.isEmpty(liveUrl) || !liveUrl.startsWith("rtmp"))) {
            throw new RecorderStateException(-9, "\u76f4\u64ad\u5730\u5740\u65e0\u6548!");
        }
        if (!recording) {
            if (!isAudioSupported()) {
                recording = false;
            }
        }

        if (type == 1 && CoreUtils.checkNetworkInfo(getContext()) == 0) {
            throw new RecorderStateException(-6, "\u65e0\u7f51\u7edc\u8fde\u63a5!");
        }

        // After configure, audioPending marks that audio still has to start. If the view is not
        // started yet, resumePendingRecording picks this up later; otherwise the subclass hook
        // runs and audio capture begins now.
        recorder.configure(liveUrl, pathUrl, maxDur);
        recorder.setRotation(getTotalRotation());
        audioPending = true;
        if (started) {
            onRecordingStarted();
            startAudioRecording();
        }
    }

    protected abstract void onRecordingStarted();

    private boolean audioPending = false;

    /**
     * Retries an audio start that startRecording left pending. A failure goes to the manager's
     * exception handler instead of being thrown, and the OSD is reattached in every case.
     */
    public void resumePendingRecording() {
        if (audioPending) {
            try {
                startAudioRecording();
            } catch (RecorderStateException e) {
                e.printStackTrace();
                RecorderManager.getInstance().handleStateException(e);
            }
        }
        attachOsd();
    }

    /**
     * Does nothing until started is true. The recorder is marked as starting, with its deferred
     * stop cleared, before capture begins. A new AudioThread is built only when an audio config
     * exists and no thread is held; otherwise MSG_AUDIO_READY is posted directly, starting the
     * recorder with the existing thread or without audio.
     */
    private void startAudioRecording() throws RecorderStateException {
        if (started) {
            if (null != recorder) {
                recorder.setDeferredStop(false);
                recorder.setStarting(true);
            }
            if (null != RecorderManager.getInstance().getConfig().getAudioConfig() && audioThread == null) {
                try {
                    if (null != recorder) {
                        recorder.setStarting(true);
                    }
                    audioThread = new AudioThread();
                    audioThread.init(RecorderManager.getInstance().getConfig().getAudioConfig());
                    audioThread.startCapture();
                    // Any queued ready message is cleared first, so recorder.startRecord() runs
                    // once for this start.
                    audioHandler.removeMessages(MSG_AUDIO_READY);
                    audioHandler.obtainMessage(MSG_AUDIO_READY).sendToTarget();
                } catch (Exception e) {
                    recorder.requestStop(true);
                    audioThread = null;
                    if (null != recorder) {
                        recorder.setStarting(false);
                    }
                    throw new RecorderStateException(-3, "Audio recorder start failed!\uff01", e);
                }
            } else {
                audioHandler.removeMessages(MSG_AUDIO_READY);
                audioHandler.obtainMessage(MSG_AUDIO_READY).sendToTarget();
            }
        }
    }

    protected abstract boolean isAudioSupported();

    protected abstract boolean isPreviewReady();

    /**
     * Message codes shared by the capture thread and audioHandler below.
     */
    private final int MSG_AUDIO_READY = 100;
    private final int MSG_AUDIO_FAILED = 101;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view.
     * recorder.startRecord and the failure cleanup therefore run there, not on the capture thread.
     */
    private Handler audioHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // On success, audio is no longer pending and recording is set. On failure
                // audioPending stays true, so a later resumePendingRecording tries again.
                case MSG_AUDIO_READY:
                    try {
                        Log.e("CameraCoderBaseView", "AUDIO_RECORDER_OK");
                        recorder.startRecord();
                        audioPending = false;
                        recording = true;
                    } catch (RecorderStateException e) {
                        e.printStackTrace();
                        Log.e("CameraCoderBaseView", "startRecord", e);
                        RecorderManager.getInstance().handleStateException(e);
                    }
                    break;
                case MSG_AUDIO_FAILED:
                    // Only a failed first read or a read exception posts this message. Recording
                    // is stopped, the capture thread's AudioRecord released and its reference
                    // dropped so a later start builds a new one.
                    recorder.setDeferredStop(true);
                    recorder.setStarting(false);
                    recorder.requestStop(true);
                    if (null != audioThread) {
                        audioThread.stopCapture();
                    }
                    audioThread = null;
                    RecorderManager.getInstance().handleStateException(new RecorderStateException(-3, "Audio recorder start failed!"));
                    break;
            }
        }


    };

    /**
     * 摄像头是否暂停
     */
    protected boolean cameraPaused;

    /**
     * Also fills the cached settings as a side effect, which applyCameraParameters relies on when
     * it calls this.
     */
    public boolean isFaceFront() {
        cameraSettings = getCaptureParameters();
        return cameraSettings.isFacingFront();
    }

    protected int rotation = 0;

    /**
     * Rotation is frozen while the recorder is ready, so a recording keeps the rotation it started
     * with. The overlay is updated only when the value actually changes.
     */
    public void setOrientation(int rotation) {
        if (!recorder.isReady()) {
            if (this.rotation != rotation) {
                this.rotation = rotation;
                if (null != osdBuilder) {
                    osdBuilder.updateRotation(this.rotation, osdView);
                }
            }
        }
    }

    /**
     * 旋转角度需要偏移摄像头的角度(前置摄像头偏移270度，后置摄像头偏移90度)
     *
     * @return
     */
    public int getTotalRotation() {
        // Adds the device rotation to the camera's display offset and wraps at 360; for example
        // 270 + 90 = 360 becomes 0.
        return (rotation + getCameraDisplayRotation()) % 360;
    }

    /***
     * 取消录制
     *
     * @return
     */
    public boolean cancelRecording() {
        // Audio capture stops first, and deferred stop is set even when nothing is recording, in
        // which case the result is false. Otherwise null is passed to addCallbackBuffer, recording
        // is cleared and the recorder's stop result is returned.
        if (null != audioThread) {
            audioThread.stopCapture();
            audioThread = null;
        }
        recorder.setDeferredStop(true);
        if (!recorder.isReady()) {
            return false;
        }
        if (null != camera) {
            camera.addCallbackBuffer(null);
        }
        recording = false;
        return recorder.requestStop(true);
    }

    /**
     * Returns true when there is no zoom handler. It returns false only if resetting the zoom
     * state to 0 throws.
     */
    protected boolean resetZoom() {
        try {
            if (zoomHandler != null) {
                zoomHandler.setZoomState(0);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /***
     * 获取最小曝光级别
     *
     * @return
     */
    int getMinExposureCompensation() {
        // Like the other exposure getters, this returns 0 when the camera is closed or no
        // parameters are returned.
        if (null != camera) {
            Camera.Parameters parameters = camera.getParameters();
            if (null != parameters) {
                return parameters.getMinExposureCompensation();
            }
        }
        return 0;
    }

    /**
     * 获取理论曝光级别对应的增益级别
     *
     * @return
     */
    int getExposureCompensation() {
        if (null != camera) {
            Camera.Parameters parameters = camera.getParameters();
            if (null != parameters) {
                return parameters.getExposureCompensation();
            }
        }
        return 0;
    }

    /**
     * 设置理论曝光级别对应的增益
     *
     * @param exposure
     * @return
     */
    boolean setExposureCompensation(int exposure) {
        // The value is saved in the config so applyCameraParameters restores it after the camera
        // reopens; nothing is saved while the camera is closed. The result is false on every path.
        if (null != camera) {
            RecorderManager.getInstance().getConfig().setExposureCompensation(exposure);
            ParamUtils.setExposure(camera, exposure);
        }
        return false;
    }

    /***
     * 获取最大曝光级别
     *
     * @return
     */
    int getMaxExposureCompensation() {
        if (null != camera) {
            Camera.Parameters parameters = camera.getParameters();
            if (null != parameters) {
                return parameters.getMaxExposureCompensation();
            }
        }
        return 0;
    }

    /**
     * 将指定参数设置到摄像头
     *
     * @return
     */
    @SuppressLint("NewApi")
    protected boolean applyCameraParameters() {
        // Returns false, after logging, when the camera is closed or when reading or writing the
        // parameters throws.
        if (null == camera) {
            LogUtil.i("CameraCoderBaseView", "The Camera is closed the time!");
            return false;
        }
        try {
            final Camera.Parameters parameters = camera.getParameters();
            // 设置面部特征数量
            parameters.set("max-num-detected-faces-hw", 2);
            // The Camera API expresses fps ranges as frames per second times 1000, so 30000
            // matches the 30 fps cap in configureRecorder.
            ParamUtils.setPreviewFpsRange(parameters, 30000);
            parameters.setRecordingHint(RecorderManager.getInstance().getConfig().isEnableRecordingHint());
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();

            // 设置自动对焦
            if (ParamUtils.containsValue(Camera.Parameters.FOCUS_MODE_AUTO, supportedFocusModes)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (ParamUtils.containsValue(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportedFocusModes)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            // Spot metering is requested only for the front camera, and only when the device's
            // auto-exposure-values string contains it.
            if (isFaceFront()) {
                // 设置自动曝光
                String supportedValues = parameters.get("auto-exposure-values");
                if (supportedValues != null) {
                    int indexSpotMeter = supportedValues.indexOf("spot-metering");
                    if (indexSpotMeter >= 0) {
                        parameters.set("auto-exposure", "spot-metering");
                    }
                }
            }
            // 期望设备放大
            if (parameters.isZoomSupported() && null != zoomHandler) {
                parameters.setZoom(zoomHandler.getZoomValue());
            }
            // 设缺省颜色效果
            List<String> colorList = parameters.getSupportedColorEffects();
            // The remembered color effect and torch state are reapplied on each call, but only
            // when the camera lists them as supported.
            if (ParamUtils.containsValue(colorEffect, colorList)) {
                parameters.setColorEffect(colorEffect);
            }

            // 设置闪光灯状态
            String flashMode = flashTorchOn ? Camera.Parameters.FLASH_MODE_TORCH
                    : Camera.Parameters.FLASH_MODE_OFF;
            if (ParamUtils.containsValue(flashMode, parameters.getSupportedFlashModes())) {
                parameters.setFlashMode(flashMode);
            }

            // 配置面部检测数量
            parameters.set("max-num-detected-faces-hw", 2);

            // Stabilization is switched on only when both the config toggle and the device support
            // it; it is never switched off here.
            if (RecorderManager.getInstance().getConfig().isToggleVideoStabilization()
                    && parameters.isVideoStabilizationSupported()) {
                parameters.setVideoStabilization(true);
            }

            // setExposure acts on the camera directly, so it follows the setParameters() call that
            // writes this parameters object, which was read before it.
            camera.setParameters(parameters);
            ParamUtils.setExposure(camera, RecorderManager.getInstance().getConfig().getExposureCompensation());

            return true;
        } catch (Exception e) {
            VideoConfig.writeLog("setCameraParameters->" + e.getMessage() + "..");
        }
        return false;
    }

    /**
     * The state is stored even while the camera is closed, so applyCameraParameters applies it on
     * the next open. The mode changes only when the camera supports torch, and the result is true
     * on every path.
     */
    public boolean setFlashTorch(boolean enable) {
        flashTorchOn = enable;
        if (camera != null) {
            try {
                final Camera.Parameters parameters = camera.getParameters();
                if (ParamUtils.containsValue(Camera.Parameters.FLASH_MODE_TORCH, parameters.getSupportedFlashModes())) {
                    parameters.setFlashMode(flashTorchOn ? Camera.Parameters.FLASH_MODE_TORCH
                            : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                }
            } catch (Exception e) {
                LogUtil.e("CameraCoderBaseView", "setFlashMode->" + e.getMessage() + "..");
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 是否开启了闪关灯
     *
     * @return
     */
    public boolean isFlashTorchOn() {
        return flashTorchOn;
    }

    public abstract List<String> getFilterNames();

    /** 切换前后摄像头 */
    public abstract boolean switchCamera();

    /** 按当前配置重新设置分辨率 */
    public abstract void changeResolution();

    /** 截取下一帧到输出路径 */
    protected abstract void takePhoto();

    /** 刷新预览布局 */
    protected abstract void updateLayout();

    /**
     * 设置指定颜色效果
     *
     * @param color
     */
    public void setColorEffect(String color) {
        // The effect is remembered even without a camera and is reapplied by
        // applyCameraParameters. An unsupported value leaves the current effect, but the
        // parameters are still written back.
        colorEffect = color;
        if (null != camera) {
            try {
                final Camera.Parameters parameters = camera.getParameters();
                List<String> colorEffects = parameters.getSupportedColorEffects();
                if (ParamUtils.containsValue(colorEffect, colorEffects)) {
                    LogUtil.i("CameraCoderBaseView", "setColorEffect:" + colorEffect);
                    parameters.setColorEffect(colorEffect);
                }
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 中心聚焦
     */
    public void focusCenter() {
        focusAt(getWidth() / 2, getHeight() / 2);
    }

    /**
     * 点击聚焦
     *
     * @param x
     * @param y
     */
    public void focusAt(int x, int y) {
        // Points on or outside the view's edge, including 0, fall back to the center; for a
        // 1080x1920 view, focusAt(0, 500) becomes (540, 960). The focus itself runs later through
        // the view's message queue.
        if (0 >= x || x >= getWidth() || 0 >= y || y >= getHeight()) {
            x = getWidth() / 2;
            y = getHeight() / 2;
        }
        final int dx = x;
        final int dy = y;
        post(new Runnable() {
            @Override
            public void run() {
                autoFocusAt(dx, dy);
            }

        });
    }

    /**
     * 摄像头自动聚焦
     *
     * @param x
     * @param y
     */
    protected void autoFocusAt(float x, float y) {
        // Only the back camera in FOCUS_MODE_AUTO triggers a focus pass, and that path returns
        // without touching captureState.focusing. A front camera, another focus mode or an
        // exception all end with focusing cleared.
        if (null != camera) {
            if (!cameraSettings.isFacingFront()) {

                try {
                    final Parameters params = camera.getParameters();
                    String focusMode = params.getFocusMode();

                    if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        camera.autoFocus(new AutoFocusCallback() {

                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                // 只触发对焦，不处理结果
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    // 对焦失败时忽略
                }
            }
            captureState.focusing = false;
        }
    }

    protected abstract void onSurfaceChanged();

    protected AudioThread audioThread;// 获取音频的线程


    private boolean audioMuted = false;

    /**
     * Unlike muteAudio, this also records the state that isAudioMuted returns.
     */
    public void setAudioMuted(boolean muted) {
        audioMuted = muted;
        recorder.setAudioMute(muted);
    }

    public void muteAudio(boolean mute) {
        recorder.setAudioMute(mute);
    }

    protected abstract void onStopPreview();

    /**
     * The capture thread is stopped before the recorder is released, because the thread keeps
     * calling recorder methods until it ends. Pending face drawing is then removed, child views
     * and cached settings are dropped, the OSD is detached, and the orientation helper and
     * listener are shut down.
     */
    public void cleanup() {
        if (null != audioThread) {
            audioThread.stopCapture();
            audioThread = null;
        }
        if (null != recorder) {
            recorder.release();
        }
        onStopPreview();
        if (null != faceTask && null != faceHandler) {
            faceHandler.removeCallbacks(faceTask);
            faceTask = null;
        }
        removeAllViews();
        cameraSettings = null;
        detachOsd();
        OrientationHelper.getInstance(getContext()).release();
        if (null != orientationListener) {
            orientationListener.disable();
            orientationListener = null;
        }
        LogUtil.i("cleanup", CameraBaseView.this.toString());
    }

    /**
     * 添加或移除字幕
     */
    public void setOsdEnabled(boolean enabled) {
        this.osdEnabled = enabled;
        if (this.osdEnabled) {
            attachOsd();
        } else {
            detachOsd();
        }
    }

    private boolean osdEnabled = false;

    /**
     * True when attachOsd created its own builder through createOSDBuilder; detachOsd then cleans
     * it up and drops it. False when the manager's builder from getOSDBuilder is borrowed, which
     * detach leaves in place.
     */
    private boolean osdShared = true;

    // 添加字幕
    void attachOsd() {
        // Detaching first means each attach replaces any earlier overlay and render task. A new
        // OsdRenderTask is registered as the builder's callback for every view created.
        detachOsd();
        osdBuilder = RecorderManager.getInstance().createOSDBuilder(getContext());
        if (null != osdBuilder) {
            osdShared = true;
        } else {
            osdShared = false;
            osdBuilder = RecorderManager.getInstance().getOSDBuilder();
        }
        if (null != osdBuilder) {
            osdBuilder.setTextureMode(usesTextureView);
            osdView = osdBuilder.createOsdView(this, isRotated90(), rotation);
            osdRenderTask = new OsdRenderTask();
            osdBuilder.setOsdCallback(osdRenderTask);
        }
    }

    // 移除字幕
    void detachOsd() {
        // The view is detached from either kind of builder. The recorder's overlay is cleared with
        // a null bitmap at -1, -1 even when no builder exists, and osdShared is reset to true for
        // the next attach.
        if (osdBuilder != null) {
            osdBuilder.detachView(osdView, this, osdRenderTask);
            if (osdShared) {
                osdView = null;
                osdBuilder.cleanUp();
                osdBuilder = null;
            }
        }
        osdShared = true;
        if (null != recorder) {
            recorder.updateOSD(null, -1, -1);
        }
    }

    protected boolean previewStarted = false;

    /**
     * Removes a queued face-detection start, then stops detection, clears both preview callbacks,
     * stops the preview only if previewStarted says it runs, and releases the camera. With the
     * camera already null, only the detection flag is reset.
     */
    public void release() {
        if (null != faceHandler) {
            faceHandler.removeCallbacks(faceDetectTask);
        }
        if (camera != null) {
            stopFaceDetection();
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            if (previewStarted) {
                camera.stopPreview();
                previewStarted = false;
            }
            camera.release();
            camera = null;
        }
        faceDetectStarted = false;
    }

    /**
     * Handler.Callback for the Handler given to the Recorder in the constructor. Returning false
     * for other codes leaves them to the Handler's own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 from the recorder (a failed start or encode) ends the recording state and
        // stops audio capture once the recorder is no longer recording.
        if (msg.what == 1) {
            if (!recorder.isReady()) {
                recording = false;
            }
            if (!recorder.isReady() && null != audioThread) {
                audioThread.stopCapture();
                audioThread = null;
            }
            return true;
        }
        return false;
    }

    int lastOrientation = 0;
    private OsdRenderTask osdRenderTask;

    // 音频录制线程
    protected class AudioThread extends Thread {
        /**
         * Each AudioThread serves one start: stopCapture releases its AudioRecord, and
         * startAudioRecording builds a new thread for the next start.
         */
        private AudioRecord audioRecord = null;
        /**
         * Written by stopCapture and by the capture thread itself on a read failure; the loop in
         * run checks it before each read.
         */
        private Boolean running = false;
        private int bufferSize = 0;
        private final String TAG = "AudioRecordThread";

        private void setRunning(Boolean running) {
            synchronized (this.running) {
                this.running = running;
            }
        }

        private boolean isRunning() {
            synchronized (running) {
                return running;
            }
        }

        private int sampleRate = 44100;

        // 初始化音频录制
        public void init(AudioConfig audioConfig) {
            // 8 bits per sample selects 8-bit PCM and any other value 16-bit. The buffer size is
            // the platform minimum for mono at the configured input rate, and the same number
            // sizes the short buffer in run.
            int audioFMT = (audioConfig.getBitPerSample() == 8) ? AudioFormat.ENCODING_PCM_8BIT
                    : AudioFormat.ENCODING_PCM_16BIT;
            bufferSize = AudioRecord.getMinBufferSize(audioConfig.getInSamplerate(), AudioFormat.CHANNEL_IN_MONO,
                    audioFMT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, audioConfig.getInSamplerate(),
                    AudioFormat.CHANNEL_IN_MONO, audioFMT, bufferSize);
            sampleRate = audioConfig.getInSamplerate();
        }

        long startTime = 0;

        // 启动音频录制线程
        public void startCapture() {
            // A failure in startRecording is only logged. The thread still starts, and the failure
            // then shows up as a failed first read that posts MSG_AUDIO_FAILED. startTime marks
            // when capture began, for the offset taken on the first read.
            try {
                audioRecord.startRecording();
                startTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setRunning(Boolean.valueOf(true));
            start();
        }

        // 停止音频录制线程
        public void stopCapture() {
            // Blocks until run() has ended. stop() and release() below must not run while the
            // capture thread is still reading.
            setRunning(Boolean.valueOf(false));
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Encoding is switched off only after the loop has ended, and before the AudioRecord
            // is stopped.
            recorder.setEncoding(false);
            if (audioRecord != null) {
                // A record that failed to initialize can only be released.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                }
                audioRecord.release();
                audioRecord = null;
            }
        }

        long frameCount = 0;
        long offset = 0;
        long duration = 0;

        @Override
        public void run() {
            // AudioRecord.read into a short array returns a count of shorts, so bytesRead holds
            // samples, not bytes.
            int bytesRead = 0;
            short[] buffer = new short[bufferSize];
            recorder.setEncoding(false);
            frameCount = 0;
            Log.e(TAG, "run");
            long startTime = 0, endTime = 0;
            boolean flag = true;
            // Number of leading buffers that are never encoded. It starts at 3 and is raised to 5
            // once any read returns faster than half the audio time it covered.
            int expected = 3;

            while (isRunning()) {
                try {
                    if (frameCount == 0) {
                        startTime = System.currentTimeMillis();
                        bytesRead = audioRecord.read(buffer, 0, buffer.length);
                        endTime = System.currentTimeMillis();
                        // offset converts the delay between startCapture and this read into
                        // samples; 50 ms at 44100 Hz gives 50 * 44100 / 1000 = 2205.
                        offset = (int) (System.currentTimeMillis() - AudioThread.this.startTime) * sampleRate / 1000;
                    } else {
                        startTime = System.currentTimeMillis();
                        bytesRead = audioRecord.read(buffer, 0, buffer.length);
                        endTime = System.currentTimeMillis();
                    }
                    // The threshold is half the audio time of the read: 2048 samples at 44100 Hz
                    // last 2048 * 1000 / 44100 = 46 ms, halved to 23 ms. A read that returns in
                    // under 23 ms therefore raises expected to 5.
                    if (endTime - startTime < (bytesRead * 1000 / sampleRate / 2)) {
                        expected = 5;
                    }
                    // A read of zero or less ends the loop. Only a failure on the first counted
                    // buffer is reported to audioHandler; later ones just stop capture and
                    // encoding.
                    if (bytesRead <= 0) {
                        LogUtil.e(TAG, frameCount + "Read PCM data failed! result = " + Integer.toString(bytesRead));
                        setRunning(Boolean.valueOf(false));
                        recorder.setEncoding(false);
                        if (frameCount == 0) {
                            audioHandler.removeMessages(MSG_AUDIO_FAILED);
                            audioHandler.obtainMessage(MSG_AUDIO_FAILED).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setRunning(Boolean.valueOf(false));
                    recorder.setEncoding(false);
                    VideoConfig.writeLog(toString() + ".exception." + "audio.Read PCM data failed! result = " + Integer.toString(bytesRead));
                    audioHandler.removeMessages(MSG_AUDIO_FAILED);
                    audioHandler.obtainMessage(MSG_AUDIO_FAILED).sendToTarget();

                }
                // Buffers are counted only while the recorder is ready, so until then frameCount
                // stays 0 and the offset is retaken on every read. Buffer 0 posts the start event,
                // and buffers 1 to expected-1 are dropped. From buffer expected on, encoding is
                // switched on once and each buffer goes to the recorder; with expected 3, buffers
                // 0 to 2 are never encoded.
                if (recorder.isReady()) {
                    if (frameCount == 0) {
                        RecorderManager.getInstance().postLocalRecordEvent(2, 1, "\u5f00\u59cb\u5f55\u5236");
                    } else if (frameCount >= expected) {
                        if (flag) {
                            flag = false;
                            recorder.setEncoding(true);
                        }
                        recorder.audioEncodeAndTransmit(buffer, bytesRead);
                    }
                    frameCount++;
                }

            }

        }

    }


    /**
     * 混音输出
     *
     * @param mix
     */
    public void setMixAudio(boolean mix) {
        // Each audio setter below does nothing when no recorder exists.
        if (null != recorder) {
            recorder.enableMixAudio(mix);
        }
    }

    /**
     * 混音增益
     *
     * @param gain
     */
    public void setAudioGain(int gain) {
        if (null != recorder) {
            recorder.setMixAudioVolume(gain);
        }
    }

    public void setAudioFilter(AudioFilter filter) {
        if (null != recorder && null != filter) {
            // The filter reaches the recorder as its enum ordinal, so the order of the AudioFilter
            // constants is what the recorder receives.
            recorder.setAudioFilter(filter.ordinal());
        }
    }

    /**
     * 设置降噪级别
     *
     * @param level
     */
    public boolean setAudioNsLevel(int level) {
        if (null != recorder) {
            // A recorder result of zero or more counts as success.
            return recorder.setAudioNsLevel(level) >= 0;
        }
        return false;
    }

    /**
     * 将播放器绑定到录制器
     */
    public void bindMediaPlayers() {
        // Players are bound only when the manager returns an array and a recorder exists.
        RdMediaPlayer[] players = RecorderManager.getInstance().getMediaPlayers();
        if (null != players && null != recorder) {
            recorder.onBind(players);
        }
    }


    /**
     * OSD绘制任务
     */
    private class OsdRenderTask implements Runnable {
        /**
         * bounds, width, height and offsets are recomputed by refreshParams before each render, so
         * they always follow the latest settings and rotation.
         */
        private Rect bounds = new Rect();
        private int width = 0;
        private int height = 0;
        private int offsetX = 1;
        private int offsetY = 1;
        private CameraSettings settings;

        public OsdRenderTask() {
            super();
            refreshParams();
        }

        private boolean rotated = true;

        /**
         * With the texture view, the bounds come from the preview size, swapped when rotation is 0
         * or 180. A 1280x720 preview gives 1280x720 when rotated and 720x1280 when not. The other
         * view type uses the view's own size in both cases.
         */
        public void refreshParams() {
            settings = getCaptureParameters();
            rotated = isRotated90();
            offsetX = settings.getOffsetX();
            offsetY = settings.getOffsetY();
            if (usesTextureView) {
                if (rotated) {
                    width = settings.getPreviewWidth();
                    height = settings.getPreviewHeight();
                } else {
                    width = settings.getPreviewHeight();
                    height = settings.getPreviewWidth();
                }
            } else {
                if (rotated) {
                    width = getWidth();
                    height = getHeight();
                } else {
                    width = getWidth();
                    height = getHeight();
                }
            }
        }

        private int[] location = new int[2];

        /**
         * Renders while holding the recorder's lock, so an overlay update cannot interleave with
         * other blocks synchronized on the same recorder. It draws only while recording and not
         * paused, and asks the builder to schedule it again with a delay of 100 while started.
         * When started is false, or the builder or settings are null, it is not rescheduled.
         */
        @Override
        public void run() {
            if (null != osdBuilder && null != cameraSettings) {
                synchronized (recorder) {
                    if (started) {
                        osdBuilder.prepare(osdView);
                        if (recorder.isReady() && !recorder.isPaused()) {
                            refreshParams();
                            bounds.set(0, 0, width, height);
                            Bitmap bitmap = osdBuilder.renderOsd(osdView, bounds, settings.getPreviewWidth(),
                                    settings.getPreviewHeight(), rotation, rotated, offsetX, offsetY);
                            if (null != bitmap) {
                                recorder.updateOSD(bitmap, bounds.left, bounds.top);
                            }
                        }
                        osdBuilder.scheduleRender(osdView, this, 100);
                    }
                }

            }
        }
    }

    protected int getRotationOffset() {
        return getCameraDisplayRotation();
    }

    /**
     * 获取摄像头的角度
     *
     * @return
     */
    public int getCameraDisplayRotation() {
        // The offset comes from ParamUtils for the current camera id, so it changes after cameraId
        // switches.
        return ParamUtils.getRotationOffset(getContext(), cameraId);
    }

    /**
     * Holds photo capture and focus state: output path, size, quality (80 by default), rotation
     * and two focus flags. Only pending is read and written under a lock.
     */
    protected static class CaptureState {

        public String outputPath;
        public int width = 0;

        public int height = 0;

        public int quality = 80;

        public boolean rotated = false;

        public boolean focusing;
        public boolean locked;
        private boolean pending = false;

        public void setPending(boolean pending) {
            synchronized (this) {
                this.pending = pending;
            }
        }

        public boolean isPending() {
            synchronized (this) {
                return pending;
            }

        }
    }

    protected CaptureState captureState = new CaptureState();

    /**
     * 获取输出路径
     *
     * @return
     */
    public String getOutputPath() {
        // The read locks on the view itself, while setOutputPath writes without a lock.
        synchronized (this) {
            return captureState.outputPath;
        }
    }

    // 设置输出路径
    public void setOutputPath(String path) {
        // An empty or null path is replaced by a new temporary path with the jpg extension from
        // RecorderUtils.
        if (TextUtils.isEmpty(path)) {
            captureState.outputPath = RecorderUtils.createTempPath("jpg");
        } else {
            captureState.outputPath = path;
        }
    }

    // 快捷设置截图参数
    public void setCaptureParameters(int width, int height, int quality, boolean rotated) {
        captureState.width = width;
        captureState.height = height;
        captureState.quality = quality;
        captureState.rotated = rotated;

    }

    public boolean isAutoFocusing() {
        return captureState.focusing;
    }

    public void setFocusing(boolean focusing) {
        captureState.focusing = focusing;
    }

    public boolean isFocusLocked() {
        return captureState.locked;
    }

    public void setFocusLocked(boolean locked) {
        captureState.locked = locked;
    }

    public boolean isCapturePending() {
        return captureState.isPending();
    }

    protected boolean isAudioMuted() {
        return audioMuted;
    }

    /**
     * OrientationHelper calls this while the view is visible and focus is enabled. During
     * recording it refocuses only when focusing while recording is enabled; otherwise only when
     * plain auto focus is enabled.
     */
    private OrientationHelper.Callback recordingListener = new OrientationHelper.Callback() {
        @Override
        public void onChanged() {
            //设置录制过程中修改自动对焦模式
            if (RecorderManager.getInstance().isRecording()) {
                if (autoFocusRecording) {
                    RecorderManager.getInstance().cameraAutoFocus();
                }
            } else {
                if (autoFocus) {
                    RecorderManager.getInstance().cameraAutoFocus();
                }
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Mirrors the hidden branch of onWindowVisibilityChanged, so the helper stops when the
        // view leaves the window.
        if (focusEnabled) {
            OrientationHelper.getInstance(getContext()).stop();
            OrientationHelper.getInstance(getContext()).setCallback(null);
        }
        if (null != orientationListener) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The sensors run only while the window is visible. Becoming visible enables the
        // orientation listener and starts the helper with recordingListener; any other visibility
        // disables and stops them.
        if (visibility == VISIBLE) {
            if (null != orientationListener) {
                orientationListener.enable();
            }
            if (focusEnabled) {
                OrientationHelper.getInstance(getContext()).setCallback(recordingListener);
                OrientationHelper.getInstance(getContext()).start();
            }
        } else {
            if (null != orientationListener) {
                orientationListener.disable();
            }
            if (focusEnabled) {
                OrientationHelper.getInstance(getContext()).setCallback(null);
                OrientationHelper.getInstance(getContext()).stop();
            }
        }
    }

    private OrientationListener orientationListener;
    /**
     * Last display rotation seen by OrientationListener. It starts at 0, so the first reading with
     * a different display rotation counts as a change.
     */
    private int lastDisplayRotation = 0;

    public int getLastDisplayRotation() {
        return lastDisplayRotation;
    }

    private class OrientationListener extends OrientationEventListener {
        int lastRotation = -1;

        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        private int displayRotation = Surface.ROTATION_0;

        /**
         * Updates lastRotation through ParamUtils.computeRotation, which also receives the
         * previous value, and refreshes displayRotation from the current display.
         */
        private int updateRotation() {
            lastRotation = ParamUtils.computeRotation(orientation, lastRotation);
            displayRotation = ParamUtils.getDisplayRotation(getContext().getApplicationContext());
            return (lastRotation + displayRotation) % 360;

        }

        private int orientation;

        @Override
        public void onOrientationChanged(int orientation) {
            // ORIENTATION_UNKNOWN arrives when the device lies flat or the reading is unreliable;
            // such events change nothing.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            this.orientation = orientation;
            updateRotation();
            // A change of display rotation notifies the manager only when not recording. The new
            // value is stored either way, so a rotation that happened during recording is not
            // reported later.
            if (lastDisplayRotation != displayRotation) {
                if (!isRecording()) {
                    LogUtil.i("change", orientation + "---tdisplayRotation--" + lastDisplayRotation);
                    RecorderManager.getInstance().onOrientationChanged();
                }
                lastDisplayRotation = displayRotation;
            } else {
                // With the display unchanged, the sensor angle decides whether FocusHelper is
                // adjusting. At display rotation 0, angles 326 to 359 and 0 to 29 turn adjusting
                // on. Otherwise the sum is compared with 360: 90 + 265 = 355 gives 5, which turns
                // it on, while 90 + 180 = 270 gives 90, which turns it off.
                int xdirection = lastDisplayRotation + orientation;
                if (lastDisplayRotation == Surface.ROTATION_0) {
                    if (orientation >= 30 && orientation <= 325) {
                        FocusHelper.setAdjusting(false);
                    } else {
                        FocusHelper.setAdjusting(true);
                    }
                } else {
                    int a = Math.abs(xdirection - 360);
                    if (a > 35) {
                        FocusHelper.setAdjusting(false);
                    } else {
                        FocusHelper.setAdjusting(true);
                    }
                }
            }
        }

    }

}
