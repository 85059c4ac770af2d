package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.rd.lib.utils.BitmapUtils;
import com.rd.recorder.config.CameraSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * API 18以下的预览: SurfaceView显示摄像头画面, NV21预览帧直接送给编码器.
 */
class LegacyCameraView extends CameraBaseView implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private SurfaceView surfaceView;
    private byte[] previewBuffer;
    private byte[] lastFrame;

    public LegacyCameraView(Context context) {
        super(context);
        // NV21 matches the preview frames that onPreviewFrame passes to the recorder.
        recorder.setColorSpace(ImageFormat.NV21);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        started = true;
        openCamera();
        if (null != camera) {
            // onPrepared is reported only when a camera actually opened.
            RecorderManager.getInstance().notifyPrepared(1, "\u6253\u5f00\u9884\u89c8\u6210\u529f");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        onSurfaceChanged();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        onStopPreview();
    }

    @Override
    protected void startPreview() throws IOException {
        CameraSettings cs = getCaptureParameters();
        // An NV21 frame takes width * height * 3 / 2 bytes, so 1280x720 needs 1382400. The buffer
        // is sized again on every start, because changeResolution can change the preview size.
        previewBuffer = new byte[cs.getPreviewWidth() * cs.getPreviewHeight() * 3 / 2];
        camera.setPreviewDisplay(surfaceView.getHolder());
        // There is only one buffer, so the camera waits for it to be handed back before it
        // delivers the next frame.
        camera.addCallbackBuffer(previewBuffer);
        camera.setPreviewCallbackWithBuffer(this);
        camera.setDisplayOrientation(getCameraDisplayRotation());
        camera.startPreview();
        previewStarted = true;
    }

    /** NV21帧送给编码器, 并留一份给截图 */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (null != data) {
            // The buffer goes back to the camera and is overwritten by the next frame, so
            // takePhoto keeps its own copy.
            lastFrame = data.clone();
            recorder.onCameraPreviewData(data);
        }
        if (null != camera) {
            // The buffer is queued again only while a camera is still open.
            camera.addCallbackBuffer(previewBuffer);
        }
    }

    @Override
    protected void onStopPreview() {
        started = false;
        release();
    }

    @Override
    public boolean switchCamera() {
        // Release happens before the next open; with two cameras the ids run 0, 1, 0.
        release();
        cameraId = (cameraId + 1) % getCameraCount();
        openCamera();
        return null != camera;
    }

    @Override
    public void changeResolution() {
        if (null != camera) {
            // Preview is stopped before the parameters are cleared, so startPreview sizes its
            // buffer and display for the new resolution.
            camera.stopPreview();
            clearCaptureParameters();
            configureRecorder();
            try {
                startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 截图: 最近一帧NV21压成JPEG再缩放到截图尺寸 */
    @Override
    protected void takePhoto() {
        // This runs only while a capture is pending. Pending is then cleared and a broadcast is
        // always sent, with -1 and a null path when there is no frame or the write fails.
        if (isPreviewReady() && isCapturePending()) {
            int code = -1;
            String path = null;
            if (null != lastFrame) {
                CameraSettings cs = getCaptureParameters();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The current preview size is used to decode lastFrame.
                new YuvImage(lastFrame, ImageFormat.NV21, cs.getPreviewWidth(), cs.getPreviewHeight(), null)
                        .compressToJpeg(new Rect(0, 0, cs.getPreviewWidth(), cs.getPreviewHeight()), 100, out);
                Bitmap frame = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
                // The frame is center-cropped to the capture size. This gives null when that size
                // is not positive, and then the full frame is saved.
                Bitmap shot = BitmapUtils.getScaleBitmap(frame, captureState.width, captureState.height);
                try {
                    BitmapUtils.saveBitmapToFile(null != shot ? shot : frame, captureState.quality, captureState.outputPath);
                    code = 1;
                    path = captureState.outputPath;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            captureState.setPending(false);
            getContext().sendBroadcast(RecordBroadcast.createCaptureIntent(code, path));
        }
    }

    @Override
    protected boolean isPreviewReady() {
        return previewStarted && null != camera;
    }

    /** 低版本没有GL滤镜, 列出摄像头自带的颜色效果 */
    @Override
    public List<String> getFilterNames() {
        if (null != camera) {
            List<String> effects = camera.getParameters().getSupportedColorEffects();
            if (null != effects) {
                // A copy is returned. The result is null when no camera is open or the camera
                // lists no effects.
                return new ArrayList<String>(effects);
            }
        }
        return null;
    }

    @Override
    protected RecorderManager.Size getPreviewSize() {
        CameraSettings cs = getCaptureParameters();
        // A 90 or 270 degree display swaps the sides, so 1280x720 is shown as 720x1280.
        if (getCameraDisplayRotation() % 180 != 0) {
            return new RecorderManager.Size(cs.getPreviewHeight(), cs.getPreviewWidth());
        }
        return new RecorderManager.Size(cs.getPreviewWidth(), cs.getPreviewHeight());
    }

    @Override
    protected void onSurfaceChanged() {
        if (null != camera) {
            // The display orientation is set again whenever the surface changes.
            camera.setDisplayOrientation(getCameraDisplayRotation());
        }
        RecorderManager.getInstance().refreshPreviewPadding();
    }

    @Override
    protected void updateLayout() {
        requestLayout();
    }

    @Override
    protected void setCustomData(ICustomData data) {
        customData = data;
    }

    /** 没有GL渲染, 不支持美颜 */
    @Override
    protected void setBeautifyEnabled(boolean enabled) {
    }

    @Override
    protected boolean isAudioSupported() {
        return true;
    }

    /**
     * This path has no GL preview or renderer, so these hooks have nothing to do.
     */
    @Override
    protected void onCameraReleased() {
    }

    @Override
    protected void onRecordingStarted() {
    }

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
