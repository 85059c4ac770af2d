/*
 * Checks that initialize refuses an empty key or a null secret. It checks that an encoder config
 * reaches the recorder as per-feature int arrays, with the preview snapped to a size the camera
 * offers, and that the beautify level is clamped. It also checks that prepare opens the camera and
 * recycle releases it, and that denied permissions are reported through the callback without
 * adding a view.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

public class SettingsTest extends PhoneTestBase {

    @Test
    public void initializeNeedsKeyAndSecret() {
        assertTrue(RecorderCore.initialize(app, "key", "secret", null));
        // An empty key fails just as a null secret does on the next line.
        assertFalse(RecorderCore.initialize(app, "", "secret", null));
        assertFalse(RecorderCore.initialize(app, "key", null, null));
    }

    @Test
    public void encoderConfigReachesRecorderWithPreviewSnappedToCamera() {
        RecorderCore.setEncoderConfig(new RecorderConfig().setVideoSize(640, 360).setVideoFrameRate(60)
                .setVideoBitrate(1000000).setKeyFrameTime(2).setEnableHW(false)
                .setAudioEncodingParameters(2, 48000, 128000).setBeauitifyLevel(4));
        // The level is stored in RecorderManager as soon as the config is set, before any view is
        // prepared.
        assertEquals(4, RecorderManager.getInstance().getBeautifyLevel());

        CameraBaseView view = prepare();
        // 1280x720 is asked of a camera offering 320x240 and 640x480: the nearest area wins, and
        // 640x360 is cut from the middle of it; frame rate capped at 30; front camera.
        assertArrayEquals(new int[] {640, 480, 640, 360, 30, 1000000, 2, 0, 60, 1}, encoder(view).getFeature(3));
        // Feature 2 is the array ShadowRecorder reads as channels, sample rate and bits to turn
        // PCM bytes into milliseconds; here 2 channels, 48000 Hz and 16 bits make 192000 bytes per
        // second.
        assertArrayEquals(new int[] {2, 48000, 16, 128000}, encoder(view).getFeature(2));
        assertArrayEquals(new int[] {0}, encoder(view).getFeature(6));
    }

    @Test
    public void beautifyLevelIsClampedToOneToFive() {
        RecorderCore.setEncoderConfig(new RecorderConfig().setBeauitifyLevel(0));
        // A level of 0 is raised to 1, and the 9 below is lowered to 5.
        assertEquals(1, RecorderManager.getInstance().getBeautifyLevel());
        RecorderCore.setEncoderConfig(new RecorderConfig().setBeauitifyLevel(9));
        assertEquals(5, RecorderManager.getInstance().getBeautifyLevel());
    }

    @Test
    public void prepareShowsCameraAndRecycleReleasesIt() {
        CameraBaseView view = prepare();
        assertEquals("onPrepared 1 \u6253\u5f00\u9884\u89c8\u6210\u529f", event("onPrepared"));
        ShadowCamera camera = shadowOf(view.camera);
        assertTrue(camera.isPreviewing());
        // front camera mounted at 270: the 640x480 preview shows upright as 480x640
        assertArrayEquals(new int[] {480, 640, view.getWidth(), view.getHeight()},
                RecorderManager.getInstance().getPreviewVideoViewSize());

        RecorderCore.recycleCameraView();
        assertEquals(0, container.getChildCount());
        assertTrue(camera.isReleased());
        assertNull(RecorderManager.getInstance().getPreviewVideoViewSize());
    }

    @Test
    public void prepareWithoutPermissionsNamesThemAndAddsNoView() {
        // Denying both permissions produces a single report with code -101 naming both of them,
        // and the container gets no child.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RecorderCore.onPrepare(container, callBack);
        assertEquals("onPermissionFailed -101 \u672a\u83b7\u5f97\u76f8\u673a\u3001\u5f55\u97f3\u6743\u9650\uff0c"
                + "\u524d\u5f80\u7cfb\u7edf\u8bbe\u7f6e\u6253\u5f00\u6743\u9650", event("onPermissionFailed"));
        assertEquals(0, container.getChildCount());
    }
}
