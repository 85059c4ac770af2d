/*
 * Robolectric tests of the camera preview as driven through RecorderCore. They cover switching
 * between the two cameras, flash and exposure, colour-effect registration, and the texture ids
 * that reach the encoder as beautify and FaceU change. They also cover the low-beautify preview
 * restart, a camera that fails while opening, face detection, watermarks and the legacy
 * surface-view path. Most tests call prepare() from PhoneTestBase to get the CameraBaseView placed
 * in the container. frame() stands in for the camera producing a frame, and encoder state is read
 * from the ShadowRecorder behind the view's recorder.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraViewTest extends PhoneTestBase {

    /** A watermark: a text view laid over the preview. */
    public static class Stamp extends OSDBuilder {
        public Stamp(Context context) {
            super(context);
        }

        /**
         * Adds a TextView showing "REC" to the parent and returns it, ignoring both rotation
         * arguments. The watermark test then expects a TextView as the camera view's last child.
         */
        @Override
        public View createOsdView(ViewGroup parent, boolean rotated90, int rotation) {
            TextView text = new TextView(parent.getContext());
            text.setText("REC");
            parent.addView(text);
            return text;
        }
    }

    @Test
    public void switchCameraHandsNewCameraToZoomAndFocus() {
        CameraBaseView view = prepare();
        // prepare() starts on the front camera. An autofocus call there leaves the shadowed camera
        // with no autofocus request, even after the looper runs.
        assertTrue(RecorderCore.isFaceFront());
        RecorderCore.cameraAutoFocus();
        idle();
        assertFalse(shadowOf(view.camera).hasRequestedAutoFocus());
        List<Object> zoom = new ArrayList<>();
        // Logs the zoom-handler calls in order, so the assertion below can require setMainCamera
        // with the newly opened camera before initializeZoom.
        RecorderCore.setCameraZoomHandler(new ICameraZoomHandler() {
            public void setMainCamera(Camera camera) { zoom.add(camera); }
            public void initializeZoom() { zoom.add("init"); }
            public int getZoomValue() { return 0; }
            public void setZoomState(int state) { }
        });

        assertTrue(RecorderCore.switchCamera());
        assertFalse(RecorderCore.isFaceFront());
        assertEquals(Arrays.asList(view.camera, "init"), zoom);
        RecorderCore.cameraAutoFocus();
        idle();
        assertTrue(shadowOf(view.camera).hasRequestedAutoFocus());

        // the next switch waits for the new camera's first frame
        assertFalse(RecorderCore.switchCamera());
        // frame() delivers that first frame through the renderer's SurfaceTexture, after which
        // switching back to the front camera succeeds.
        frame(view);
        assertTrue(RecorderCore.switchCamera());
        assertTrue(RecorderCore.isFaceFront());
    }

    @Test
    public void torchOnlyOnCameraListingItAndExposureKeptAcrossSwitch() {
        CameraBaseView view = prepare();
        // The shadowed cameras report an exposure range of -6 to 6, so a request for 10 is clamped
        // to 6. The value 3 set next must survive the switch to the other camera.
        assertEquals(-6, RecorderCore.getMinExposureCompensation());
        assertEquals(6, RecorderCore.getMaxExposureCompensation());
        RecorderCore.setExposureCompensation(10);
        assertEquals(6, RecorderCore.getExposureCompensation());
        RecorderCore.setExposureCompensation(3);
        // setFlashMode returns true and getFlashMode reports the request even though the camera
        // parameter stays "off". getFlashMode therefore follows what was asked, not what the
        // camera accepted.
        assertTrue(RecorderCore.setFlashMode(true));
        assertTrue(RecorderCore.getFlashMode());
        assertEquals("off", flash(view)); // the cameras list auto, on, off: no torch

        RecorderCore.switchCamera();
        assertEquals(3, RecorderCore.getExposureCompensation());
        // Gives the now-active camera a torch mode. setFlashMode must be called again before the
        // parameter reads "torch", and turning it off sets "off".
        Shadow.<ShadowCamera.ShadowParameters>extract(view.camera.getParameters()).setSupportedFlashModes("off", "torch");
        RecorderCore.setFlashMode(true);
        assertEquals("torch", flash(view));
        RecorderCore.setFlashMode(false);
        assertFalse(RecorderCore.getFlashMode());
        assertEquals("off", flash(view));
    }

    @Test
    public void registeredLutJoinsFilterList() throws IOException {
        CameraBaseView view = prepare();
        // The five built-in effects have ids "0" to "4". The first registered file gets "111", the
        // same path registered again returns the same id, and a path with no file on disk returns
        // null.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4"), RecorderCore.getSupportedColorEffects());
        String lut = lut("a.png");
        assertEquals("111", RecorderCore.registerColorEffect(app, lut));
        assertEquals("111", RecorderCore.registerColorEffect(app, lut));
        assertNull(RecorderCore.registerColorEffect(app, new File(app.getFilesDir(), "none.png").getPath()));
        frame(view);
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "111"), RecorderCore.getSupportedColorEffects());

        // Unregistering an id succeeds once and then returns false. With a.png registered again,
        // b.png gets "112". unregisterAllColorEffect restarts the numbering, so b.png then gets
        // "111".
        assertTrue(RecorderCore.unregisterColorEffect("111"));
        assertFalse(RecorderCore.unregisterColorEffect("111"));
        String other = lut("b.png");
        RecorderCore.registerColorEffect(app, lut);
        assertEquals("112", RecorderCore.registerColorEffect(app, other));
        assertTrue(RecorderCore.unregisterAllColorEffect());
        assertEquals("111", RecorderCore.registerColorEffect(app, other));
    }

    @Test
    public void filterChainReachesEncoderWithBeautifyUnlessOffOrFaceU() {
        CameraBaseView view = prepare();
        assertTrue(RecorderCore.isSupportBeautify());
        assertTrue(RecorderCore.isSupportFaceU());
        // record() starts a clip and waits until the fake microphone's audio reaches the encoder,
        // so the frames pushed below go to a running encoder.
        record(view);
        RecorderCore.setColorEffect("2");
        assertEquals(2, renderer(view).getFilterId());
        // With beautify on, the encoder receives two texture ids per frame, effect 2 followed by a
        // second id. With beautify off only the effect id remains. With beautify and FaceU both
        // on, again only the effect id remains, here 3.
        awaitEncoderSees(view, 2, 65538);
        RecorderCore.enableBeautify(false);
        assertFalse(RecorderCore.isBeautifyEnabled());
        awaitEncoderSees(view, 2);
        RecorderCore.enableBeautify(true);
        RecorderCore.enableFaceU(true);
        RecorderCore.setColorEffect("3");
        awaitEncoderSees(view, 3);
        // While FaceU is on, low beautify on the device is refused with false.
        assertFalse(RecorderManager.getInstance().enableDeviceLowBeautify(true));
        RecorderCore.stopRecord();
    }

    @Test
    public void lowBeautifyRestartsPreviewAtLowSize() {
        Camera front = Camera.open(1); // this phone's front camera also offers 1280x720
        // The size is added on a throwaway open of camera 1, which is released again so prepare()
        // can open it. The assertion after prepare() shows the preview then runs at 1280x720.
        Shadow.<ShadowCamera.ShadowParameters>extract(front.getParameters()).addSupportedPreviewSize(1280, 720);
        front.release();
        CameraBaseView view = prepare();
        assertEquals("1280x720", preview(view));

        // Enabling low beautify stops the preview at once, and the preview restarts only when the
        // main looper is idled for 500 ms. The restarted preview runs at 640x480.
        assertTrue(RecorderManager.getInstance().enableDeviceLowBeautify(true));
        assertFalse(shadowOf(view.camera).isPreviewing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(view.camera).isPreviewing());
        assertEquals("640x480", preview(view));

        // the frame buffer follows the new size, so the app's raw frames keep coming
        List<String> frames = new ArrayList<>();
        RecorderCore.setPreviewCallBack((data, w, h) -> frames.add(w + "x" + h));
        RecorderCore.enableFaceU(true);
        // 640 * 480 * 3 / 2 = 460800 bytes is one NV21 frame at the new size, and the app callback
        // must report exactly that size once.
        shadowOf(view.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(Arrays.asList("640x480"), frames);
    }

    @Test
    public void aCameraThatFailsToOpenIsReleased() {
        List<Camera> opened = new ArrayList<>();
        // The zoom handler's initializeZoom throws, which must make the open fail. onCamera then
        // reports -2 with the exception message as its cause, and the camera handed to
        // setMainCamera must end up released.
        RecorderCore.onPrepare(container, callBack);
        RecorderCore.setCameraZoomHandler(new ICameraZoomHandler() {
            public void setMainCamera(Camera camera) { opened.add(camera); }
            public void initializeZoom() { throw new IllegalStateException("no zoom"); }
            public int getZoomValue() { return 0; }
            public void setZoomState(int state) { }
        });
        awaitEvent("onCamera");
        assertEquals("onCamera -2 no zoom", event("onCamera"));
        assertTrue(shadowOf(opened.get(0)).isReleased());
    }

    @Test
    public void aFailedSwitchLeavesSwitchingOpen() {
        // The first switch away from the back camera fails. It must not leave switching blocked:
        // the second switch returns true, while isFaceFront still reads false.
        listFailingCamera();
        RecorderCore.setEncoderConfig(new RecorderConfig().setEnableFront(false));
        prepare();
        assertFalse(RecorderCore.switchCamera());
        assertTrue(RecorderCore.switchCamera());
        assertFalse(RecorderCore.isFaceFront());
    }

    @Test
    public void enableFacingTogglesFaceDetection() {
        prepare();
        idle();
        RecorderManager manager = RecorderManager.getInstance();
        assertTrue(manager.isFacing()); // started with the preview (the camera call is a no-op here)
        // Each enableFacing(true) call flips face detection and returns true: from on, to off,
        // then on again.
        assertTrue(manager.enableFacing(true));
        assertFalse(manager.isFacing());
        assertTrue(manager.enableFacing(true));
        assertTrue(manager.isFacing());
    }

    @Test
    public void watermarkIsDrawnIntoRecording() {
        CameraBaseView view = prepare();
        // Registering the builder class puts its view over the preview at once. Registering an
        // instance also sets isOsded, and once recording runs the encoder must receive an OSD
        // bitmap.
        RecorderCore.registerOSDBuilder(Stamp.class);
        assertTrue(RecorderCore.isRegistedOsd());
        assertTrue(view.getChildAt(view.getChildCount() - 1) instanceof TextView);

        RecorderCore.registerOSD(new Stamp(app));
        assertTrue(RecorderCore.isRegistedOsd());
        assertTrue(RecorderCore.isOsded());
        record(view);
        await("watermark", () -> null != encoder(view).getOsdBitmap());
        RecorderCore.stopRecord();
    }

    @Test
    public void legacyViewFeedsNv21FramesToEncoder() throws RecorderStateException {
        RecorderCore.onPrepare(container, callBack);
        RecorderCore.recycleCameraView(); // SDK 35 always gets the texture view; keep the callback
        // The legacy view is built by hand and added to the container. Its fake surface holder's
        // callbacks are then invoked directly, looping over a copy so a callback that changes the
        // list cannot disturb the iteration.
        LegacyCameraView view = new LegacyCameraView(container.getContext());
        container.addView(view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
        }
        awaitEvent("onPrepared");
        ShadowCamera camera = shadowOf(view.camera);
        assertTrue(camera.isPreviewing());

        // Waiting for audio bytes means the encoder is running before a preview frame is pushed.
        view.startRecording(2, new File(app.getFilesDir(), "legacy.mp4").getPath(), "", 1.0);
        await("encoding", () -> encoder(view).getAudioBytes() > 0);
        // One 640x480 NV21 frame is 460800 bytes. The marker byte lets the array comparison prove
        // the encoder kept this buffer's content.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        nv21[0] = 7;
        camera.invokePreviewCallback(nv21);
        assertEquals(1, encoder(view).getPreviewFrames());
        assertArrayEquals(nv21, encoder(view).getLastPreviewData());
        view.cancelRecording(); // stops the audio thread
        view.release();
    }

    /**
     * Starts clip.mp4 in the app's files dir and waits, up to the await timeout, for audio at the
     * encoder, which the tests take as the sign that recording runs.
     */
    private void record(CameraBaseView view) {
        RecorderCore.startRecord(new File(app.getFilesDir(), "clip.mp4").getPath());
        await("encoding", () -> encoder(view).getAudioBytes() > 0);
    }

    /**
     * Pushes a frame on every poll so filter changes get rendered. It passes once the encoder's
     * last texture ids equal ids exactly, in both order and count.
     */
    private void awaitEncoderSees(CameraBaseView view, int... ids) {
        await(Arrays.toString(ids), () -> {
            frame(view);
            return Arrays.equals(ids, encoder(view).getLastTextureIds());
        });
    }

    private static String preview(CameraBaseView view) {
        // Reads the size the live camera is currently set to, formatted as "WxH".
        Camera.Size size = view.camera.getParameters().getPreviewSize();
        return size.width + "x" + size.height;
    }

    private static String flash(CameraBaseView view) {
        return view.camera.getParameters().getFlashMode();
    }

    /**
     * Writes a three-byte placeholder and returns its path. Registration succeeds for such an
     * existing file and returns null for a path with no file.
     */
    private String lut(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file.getPath();
    }
}
