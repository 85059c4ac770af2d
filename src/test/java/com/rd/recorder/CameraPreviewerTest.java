/*
 * Robolectric tests of the previewer from RecorderCore.createCameraPreviewer, run against shadow
 * cameras. They cover opening, switching, flash, exposure and release; carrying on after a camera
 * that fails; and how color effects combine with beautify. Callback events are recorded as strings
 * in calls. The private camera, renderer and surfaceRenderer fields are read by reflection, so
 * renaming them breaks these tests.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.rd.recorder.api.ICameraPreviewer;
import com.rd.recorder.api.ICameraPreviewer.PreviewerConfig;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderCore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The ImageReader frames (onPreviewFrame with a format) need a GPU to render into; none arrive here. */
public class CameraPreviewerTest extends PhoneTestBase {
    /**
     * Each callback appends "name code cause", so a successful prepare shows up as "onPrepared 1
     * null".
     */
    private final List<String> calls = new ArrayList<>();
    private final ICameraPreviewer.ICameraPreviewerCallback cb = new ICameraPreviewer.ICameraPreviewerCallback() {
        public void onPrepared(ICameraPreviewer p, int code, String cause) { calls.add("onPrepared " + code + " " + cause); }
        public void onCamera(ICameraPreviewer p, int code, String cause) { calls.add("onCamera " + code + " " + cause); }
        public void onPreviewFrame(ICameraPreviewer p, int format, byte[] data, int w, int h) { calls.add("frame"); }
    };
    private ICameraPreviewer previewer;
    private SurfaceView surfaceView;

    /**
     * Blocks until prepare reports code 1, so each test starts from a ready previewer.
     */
    private ICameraPreviewer initialized(boolean front) {
        surfaceView = new SurfaceView(app);
        previewer = RecorderCore.createCameraPreviewer();
        previewer.initialize(app, new PreviewerConfig(640, 480).setEnableFront(front), cb, surfaceView);
        await("onPrepared", () -> calls.contains("onPrepared 1 null"));
        return previewer;
    }

    private Camera camera() {
        return ReflectionHelpers.getField(previewer, "camera");
    }

    @After
    public void destroyPreviewer() {
        // Skipped when a test has already destroyed the previewer and cleared the field.
        if (null != previewer) {
            previewer.onDestroy();
        }
    }

    @Test
    public void opensFrontCameraSwitchesAndReleases() {
        // Camera 0's shadow parameters get torch support before the previewer opens it, so the
        // flash check after switching to the back camera can pass.
        Camera torch = Camera.open(0); // this phone's back camera has a torch
        Shadow.<ShadowCamera.ShadowParameters>extract(torch.getParameters()).setSupportedFlashModes("off", "torch");
        torch.release();
        ICameraPreviewer p = initialized(true);
        // A second initialize on a ready previewer is expected to answer with onPrepared code
        // -301.
        p.initialize(app, new PreviewerConfig(640, 480), cb, null);
        assertEquals("onPrepared -301 null", calls.get(calls.size() - 1));
        List<Object> zoom = new ArrayList<>();
        p.setCameraZoomHandler(new ICameraZoomHandler() {
            public void setMainCamera(Camera camera) { zoom.add(camera); }
            public void initializeZoom() { zoom.add("initializeZoom"); }
            public int getZoomValue() { return 0; }
            public void setZoomState(int state) { }
        });
        List<String> frames = new ArrayList<>();
        p.setPreviewCallBack((data, w, h) -> frames.add(data.length + " " + w + "x" + h));

        p.startPreview();
        idle();
        Camera front = camera();
        assertTrue(p.isFacingFront());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The zoom handler receives the newly opened camera before initializeZoom.
        assertEquals(Arrays.asList(front, "initializeZoom"), zoom);
        Camera.Size size = front.getParameters().getPreviewSize();
        // An NV21 buffer is width*height*3/2 bytes, and the preview callback must pass it on with
        // the preview size.
        shadowOf(front).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertEquals(Arrays.asList(size.width * size.height * 3 / 2 + " " + size.width + "x" + size.height), frames);

        // Flash turned on with the front camera must carry over as torch after the switch to the
        // back camera, and the front camera must be released.
        assertTrue(p.setFlashMode(true));
        assertTrue(p.switchCamera());
        assertTrue(shadowOf(front).isReleased());
        assertFalse(p.isFacingFront());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(p.getFlashMode());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());

        assertEquals(-6, p.getMinExposureCompensation());
        assertEquals(6, p.getMaxExposureCompensation());
        // The shadow camera supports -6..6, so 9 is clamped to 6.
        p.setExposureCompensation(9);
        assertEquals(6, p.getExposureCompensation());

        Camera back = camera();
        p.stopPreview();
        assertTrue(shadowOf(back).isReleased());
        // Only the plain preview callback received the buffer above; the format callback stayed
        // silent.
        assertFalse(calls.contains("frame"));
    }

    @Test
    public void aCameraThatFailsIsReleasedAndSwitchingGoesOn() {
        // With a camera set up to fail, the first switch from the back camera must return false,
        // report onCamera -2 and release the camera it opened. That camera is the second one the
        // zoom handler saw. A second switch must then succeed on camera 0.
        listFailingCamera();
        ICameraPreviewer p = initialized(false);
        List<Camera> opened = new ArrayList<>();
        p.setCameraZoomHandler(new ICameraZoomHandler() {
            public void setMainCamera(Camera camera) { opened.add(camera); }
            public void initializeZoom() { }
            public int getZoomValue() { return 0; }
            public void setZoomState(int state) { }
        });
        p.startPreview();
        idle();

        assertFalse(p.switchCamera());
        idle();
        assertEquals("onCamera -2 null", calls.get(calls.size() - 1));
        assertTrue(shadowOf(opened.get(1)).isReleased());
        assertTrue(p.switchCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void colorEffectChainsBeautifyUnlessTextureCallBack() {
        ICameraPreviewer p = initialized(true);
        GL2Renderer renderer = ReflectionHelpers.getField(p, "renderer");
        // The app's SurfaceView gets its surface (its renderer is set up too), and frames arrive.
        for (SurfaceHolder.Callback c : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surfaceView.getHolder());
        }
        GL2Renderer onScreen = ReflectionHelpers.getField(p, "surfaceRenderer");
        // Waits for the on-screen renderer to have its texture before the preview starts.
        await("SurfaceView renderer", () -> null != onScreen.getSurfaceTexture());
        p.startPreview();
        for (int i = 0; i < 2; i++) {
            // Two frame-available events are posted on the camera renderer's SurfaceTexture, after
            // which the supported effect list must appear.
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(renderer.getSurfaceTexture())));
        }
        await("effects", () -> null != p.getSupportedColorEffects());
        assertEquals(Arrays.asList("0", "1", "2", "3", "4"), p.getSupportedColorEffects());
        assertTrue(p.isBeautifyEnabled());

        p.setColorEffect("3");
        // With beautify on, effect 3 is followed by a second filter entry, and setting a texture
        // callback drops that entry.
        assertArrayEquals(new int[]{3, 65538}, ReflectionHelpers.getField(renderer, "filterSequence"));
        p.setTextureCallBack(new IRecorderTextureCallBack() { });
        p.setColorEffect("3");
        assertArrayEquals(new int[]{3}, ReflectionHelpers.getField(renderer, "filterSequence"));

        p.setTextureCallBack(null);
        p.enableBeautify(false);
        assertFalse(p.isBeautifyEnabled());
        // With the texture callback cleared but beautify off, the sequence stays the single
        // effect.
        assertArrayEquals(new int[]{3}, ReflectionHelpers.getField(renderer, "filterSequence"));

        Camera front = camera();
        p.onDestroy();
        // Cleared so the @After hook does not destroy the previewer a second time.
        previewer = null;
        assertTrue(shadowOf(front).isReleased());
    }
}
