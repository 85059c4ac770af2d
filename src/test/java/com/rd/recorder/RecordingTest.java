/*
 * Runs one full recording through RecorderCore against a prepared camera view. It starts
 * recording, waits for the begin event and for audio, feeds a few preview frames and waits for a
 * status event. It then stops and checks the reported path, the written file and the encoder's
 * counters.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rd.recorder.api.RecorderCore;

import org.junit.Test;

import java.io.File;

public class RecordingTest extends PhoneTestBase {

    @Test
    public void recordsClipToFileAndReportsPath() {
        CameraBaseView view = prepare();
        assertEquals("onPrepared 1 \u6253\u5f00\u9884\u89c8\u6210\u529f", event("onPrepared"));
        File out = new File(app.getFilesDir(), "clip.mp4");

        assertTrue(RecorderCore.startRecord(out.getPath()));
        // startRecord returns at once and the begin event comes later, so the test waits for the
        // event before reading it.
        awaitEvent("onRecordBegin");
        assertEquals("onRecordBegin 1 \u5f00\u59cb\u5f55\u5236", event("onRecordBegin"));
        // ShadowRecorder writes only the collected audio PCM to the output path on stop, so
        // out.length() > 0 below needs some audio to arrive first.
        await("audio", () -> encoder(view).getAudioBytes() > 0);
        // Five frames 40 ms apart; the shadow counts each one as a video frame only while it is
        // started and not paused.
        for (int i = 0; i < 5; i++) {
            frame(view);
            sleep(40);
        }
        awaitEvent("onGetRecordStatus");
        assertTrue(RecorderCore.isRecording());

        RecorderCore.stopRecord();
        awaitEvent("onRecordEnd");
        assertEquals("onRecordEnd 1 " + out.getPath(), event("onRecordEnd"));
        assertTrue(out.length() > 0);
        assertTrue(encoder(view).getVideoFrames() > 0);
        assertFalse(RecorderCore.isRecording());
    }
}
