/*
 * Tests the custom-source path, where the app feeds its own frames and audio instead of the
 * camera. One test makes an EGL pbuffer current, begins transmit, records, and checks that the PCM
 * bytes passed to audioEncodeAndTransmit are exactly the output file's content. The other test
 * checks that a custom source is refused once the camera preview is prepared.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.EGLSurface;

import com.graphics.egl.EglManager;
import com.rd.recorder.api.IRecorderSourceCustom;
import com.rd.recorder.api.RecorderCore;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class CustomSourceTest extends PhoneTestBase {

    @Test
    public void recordsTheAppsOwnAudioToFile() throws Exception {
        IRecorderSourceCustom src = RecorderCore.setCustomSourceAndPrepare(app);
        assertTrue(src.initialize(null, 640, 360));
        EglManager egl = new EglManager();
        EGLSurface pbuffer = egl.createPbufferSurface(640, 360);
        // The pbuffer context is made current before transmit begins and is released only after
        // transmit ends and the source is recycled.
        egl.makeCurrent(pbuffer);
        assertTrue(src.videoEncodeAndTransmitBegin());
        // Reads the source's private recorder field to check its transmit state through the
        // shadow.
        ShadowRecorder encoder = Shadow.extract(ReflectionHelpers.getField(src, "recorder"));
        assertTrue(encoder.isTransmitInitialized());

        File out = new File(app.getFilesDir(), "custom.mp4");
        assertTrue(RecorderCore.startRecord(out.getPath()));
        await("recording", RecorderCore::isRecording);
        byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8};
        assertTrue(src.audioEncodeAndTransmit(pcm));
        RecorderCore.stopRecord();
        await("stopped", () -> !RecorderCore.isRecording());
        assertArrayEquals(pcm, Files.readAllBytes(out.toPath()));

        assertTrue(src.videoEncodeAndTransmitEnd());
        assertFalse(encoder.isTransmitInitialized());
        src.recycle();
        egl.destroySurface(pbuffer);
        egl.release();
    }

    @Test
    public void refusedOnceTheCameraIsPrepared() {
        prepare();
        // Clearing the earlier onPrepared event means the one awaited next comes from the refused
        // call, which reports code -202.
        events.clear();
        assertNull(RecorderCore.setCustomSourceAndPrepare(app));
        awaitEvent("onPrepared");
        assertEquals("onPrepared -202 null", event("onPrepared"));
    }
}
