/*
 * Checks which RecorderCore settings reach the encoder on each frame, and what a screenshot
 * request produces. A screenshot gives a JPEG of the requested size and quality, or a -1 report
 * when the path cannot be written. Raw preview frames reach the app only while FaceU is on, and
 * FaceU also changes how a colour effect is sequenced. The base class supplies prepare, frame and
 * the event helpers the tests use to push frames and wait for callbacks.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;

import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderCore;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RendererContractTest extends PhoneTestBase {

    @Test
    public void recordedFrameCarriesShowListTargetAndMixEncode() {
        CameraBaseView view = prepare();
        RecorderCore.startRecord(new File(app.getFilesDir(), "mix.mp4").getPath());
        awaitEvent("onRecordBegin");
        await("audio", () -> encoder(view).getAudioBytes() > 0);
        RecorderCore.setShowList(new ArrayList<>(Arrays.asList(new RectF(0, 0, 0.5f, 0.5f), new RectF(0.5f, 0.25f, 1, 1))));
        RecorderCore.setCameraTarget(new RectF(10, 20, 110, 70));
        RecorderCore.enableMixEncode(true);

        frame(view);
        // The mix-encode flag is recorded by the last encode call, so waiting on it makes sure
        // lastRects and lastRenderer come from a frame drawn after the settings above.
        await("encoded frame", () -> encoder(view).isLastMixEncode());
        // Each RectF is flattened to left, top, right, bottom in list order: (0, 0, 0.5, 0.5) and
        // then (0.5, 0.25, 1, 1).
        assertArrayEquals(new float[]{0, 0, 0.5f, 0.5f, 0.5f, 0.25f, 1, 1}, encoder(view).getLastRects(), 0);
        // The target set as (10, 20, 110, 70) reaches the renderer as (10, 20, 100, 50); 100 and
        // 50 equal that rect's width (110 - 10) and height (70 - 20).
        assertEquals(new RectF(10, 20, 100, 50), encoder(view).getLastRenderer().target);
        assertTrue(RecorderCore.isFaceFront());
        assertTrue(encoder(view).getLastFront());
        RecorderCore.stopRecord();
        awaitEvent("onRecordEnd");
    }

    /**
     * Clears earlier events so the onScreenShot it returns belongs to this request. It lets the
     * main looper run for 400 ms, then pushes one frame and waits for the report.
     */
    private String shot(CameraBaseView view, File jpg) {
        events.clear();
        // The 320x240 size and quality 70 passed here are what the bounds decode and the
        // quantization-table check below verify.
        RecorderCore.screenshot(false, jpg.getPath(), 320, 240, 70);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        frame(view);
        awaitEvent("onScreenShot");
        return event("onScreenShot");
    }

    /** No GPU here: glReadPixels reads nothing, so the saved JPEG is black. */
    @Test
    public void screenshotWritesJpegOfRequestedSizeAndReportsFailure() throws Exception {
        CameraBaseView view = prepare();
        File jpg = new File(app.getFilesDir(), "shot.jpg");
        assertEquals("onScreenShot 1 " + jpg.getPath(), shot(view, jpg));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg.getPath(), bounds);
        assertEquals(320, bounds.outWidth);
        assertEquals(240, bounds.outHeight);
        // The first quantization table's DC entry is the standard 16 scaled by (200 - 2 * quality)%:
        // 10 at quality 70 (the default 80 would give 6).
        byte[] b = Files.readAllBytes(jpg.toPath());
        // Every JPEG starts with FF D8, so the search for the FF DB quantization-table marker
        // starts at byte 2.
        assertEquals(0xd8, b[1] & 0xff);
        int dqt = 2;
        while ((b[dqt] & 0xff) != 0xff || (b[dqt + 1] & 0xff) != 0xdb) {
            dqt++;
        }
        // FF DB is followed by a two-byte length and a precision/table-id byte, so dqt + 5 is the
        // table's first entry.
        assertEquals(10, b[dqt + 5]);

        File missing = new File(app.getFilesDir(), "missing/shot.jpg");
        // A parent directory that does not exist makes the save fail: the report carries -1 and
        // null, and no file is left behind.
        assertEquals("onScreenShot -1 null", shot(view, missing));
        assertFalse(missing.exists());
    }

    @Test
    public void previewFramesReachAppOnlyWithFaceU() {
        CameraBaseView view = prepare();
        // The view's private camera field gives the preview size, and the NV21 buffer is sized
        // from it as width * height * 3 / 2; for example, 640x480 gives 460800 bytes.
        Camera camera = ReflectionHelpers.getField(view, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        List<String> frames = new ArrayList<>();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Each delivery records whether the app got the very same array, plus the width and height
        // that were reported.
        RecorderCore.setPreviewCallBack((data, w, h) -> frames.add((data == nv21) + " " + w + "x" + h));

        shadowOf(camera).invokePreviewCallback(nv21);
        // Before FaceU is enabled, the callback registered above receives nothing.
        assertTrue(frames.isEmpty());
        RecorderCore.enableFaceU(true);
        shadowOf(camera).invokePreviewCallback(nv21);
        // A 16-byte buffer is still passed on, but it reaches the app as a different array with a
        // 0x0 size.
        shadowOf(camera).invokePreviewCallback(new byte[16]);
        assertEquals(Arrays.asList("true " + size.width + "x" + size.height, "false 0x0"), frames);

        // Raw frames for the app drop the beautify stage; a texture callback does not, here.
        RecorderCore.setTextureCallBack(new IRecorderTextureCallBack() { });
        RecorderCore.setColorEffect("2");
        assertArrayEquals(new int[]{2}, ReflectionHelpers.getField(renderer(view), "filterSequence"));
        RecorderCore.enableFaceU(false);
        RecorderCore.setColorEffect("2");
        // The same effect set again with FaceU off gives a two-entry sequence. The extra entry
        // therefore follows FaceU, since the texture callback set above has not changed.
        assertArrayEquals(new int[]{2, 65538}, ReflectionHelpers.getField(renderer(view), "filterSequence"));
    }
}
