/*
 * Tests the recording lifecycle through RecorderCore. It covers background-music argument checks,
 * the preparing, recording and pausing states, mute, and pause and continue. It also covers
 * failures to open the output, a microphone that throws, locale-independent speed formatting,
 * audio effects passed at start, the refusal of live URLs and ids, and the video encryption
 * marker. Most tests prepare the camera, and those that record take audio bytes at the encoder as
 * proof that recording runs.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.api.RecorderCore;

import android.media.AudioRecord;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class RecordingControlTest extends PhoneTestBase {
    /**
     * The message for mapped code -8, the same text RecordRulesTest expects for that entry.
     */
    private static final String OPEN_FAILED = "\u6253\u5f00\u6587\u4ef6\u6216\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\uff01";

    private File clip(String name) {
        return new File(app.getFilesDir(), name);
    }

    /**
     * Requires all three: startRecord accepting the path, a begin event with code 1, and some
     * audio at the encoder.
     */
    private void startAndAwaitAudio(CameraBaseView view, File out) {
        assertTrue(RecorderCore.startRecord(out.getPath()));
        awaitEvent("onRecordBegin 1");
        await("audio", () -> encoder(view).getAudioBytes() > 0);
    }

    /**
     * Also returns true for an empty array.
     */
    private static boolean allZero(byte[] data) {
        for (byte b : data) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void invalidMusicArgumentsStartNothing() {
        CameraBaseView view = prepare();
        String out = clip("clip.mp4").getPath();

        // Two calls are refused at once: an empty music path with speed 0.5, and an .mp3 path.
        // After 200 ms and a looper pass there is still no begin event, no preparing state and no
        // encoder start. An .m4a path with speed 0.5 then starts normally.
        assertFalse(RecorderCore.startRecord(out, "", 0.5));
        assertFalse(RecorderCore.startRecord(out, "/sdcard/bgm.mp3", 1.0));
        sleep(200);
        idle();
        assertNull(event("onRecordBegin"));
        assertFalse(RecorderCore.isPreparing());
        assertFalse(encoder(view).isStarted());

        assertTrue(RecorderCore.startRecord(out, "/sdcard/bgm.m4a", 0.5));
        awaitEvent("onRecordBegin 1");
    }

    @Test
    public void statesAndMuteFollowTheRecording() {
        CameraBaseView view = prepare();
        assertFalse(RecorderCore.isRecording() || RecorderCore.isPreparing() || RecorderCore.isPausing());
        // Mute set before starting takes effect: after more than 4000 audio bytes, the encoder's
        // data is all zeros. Unmuting mid-recording brings non-zero samples from the sine source.
        RecorderCore.setMute(true);
        assertTrue(RecorderCore.isMute());

        assertTrue(RecorderCore.startRecord(clip("clip.mp4").getPath()));
        // isPreparing is true straight after startRecord returns, before onRecordBegin arrives.
        assertTrue(RecorderCore.isPreparing());
        awaitEvent("onRecordBegin 1");
        assertTrue(RecorderCore.isRecording());
        assertFalse(RecorderCore.isPausing());
        await("audio", () -> encoder(view).getAudioBytes() > 4000);
        assertTrue(allZero(encoder(view).getAudioData()));

        RecorderCore.setMute(false);
        assertFalse(RecorderCore.isMute());
        await("sound", () -> !allZero(encoder(view).getAudioData()));

        RecorderCore.stopRecord();
        awaitEvent("onRecordEnd");
        assertFalse(RecorderCore.isRecording() || RecorderCore.isPreparing());
    }

    @Test
    public void pauseStopsCaptureAndContinueResumesIt() {
        CameraBaseView view = prepare();
        // Pause and continue return 0 only when they change state and -1 otherwise. Pausing with
        // no recording, pausing twice and continuing while not paused all give -1.
        assertEquals(-1, RecorderCore.onPauseRecord());
        startAndAwaitAudio(view, clip("clip.mp4"));

        assertEquals(0, RecorderCore.onPauseRecord());
        assertTrue(RecorderCore.isPausing());
        assertEquals(-1, RecorderCore.onPauseRecord());
        // While paused no audio reaches the encoder, so the byte count must not move over 200 ms.
        int held = encoder(view).getAudioBytes();
        sleep(200);
        assertEquals(held, encoder(view).getAudioBytes());

        assertEquals(0, RecorderCore.onContinueRecord());
        assertFalse(RecorderCore.isPausing());
        assertEquals(-1, RecorderCore.onContinueRecord());
        await("audio after continue", () -> encoder(view).getAudioBytes() > held);

        assertEquals(0, RecorderCore.onPauseRecord());
        // Stopping while paused clears the pause state, after which both calls give -1 again.
        RecorderCore.stopRecord();
        awaitEvent("onRecordEnd");
        assertFalse(RecorderCore.isPausing());
        assertEquals(-1, RecorderCore.onPauseRecord());
        assertEquals(-1, RecorderCore.onContinueRecord());
    }

    @Test
    public void openFailuresAreReportedWithTheMappedCode() {
        CameraBaseView view = prepare();
        // A path whose parent directory does not exist is still accepted by startRecord. The
        // failure then arrives in onRecordBegin with -8 and the mapped message, leaving no
        // recording or preparing state.
        assertTrue(RecorderCore.startRecord(clip("missing/clip.mp4").getPath()));
        awaitEvent("onRecordBegin");
        assertEquals("onRecordBegin -8 " + OPEN_FAILED, event("onRecordBegin"));
        assertFalse(RecorderCore.isRecording() || RecorderCore.isPreparing());

        File dir = clip("gone");
        assertTrue(dir.mkdir());
        startAndAwaitAudio(view, new File(dir, "clip.mp4"));
        // Deleting the directory while recording makes onRecordEnd report -8 with the same
        // message.
        assertTrue(dir.delete());
        RecorderCore.stopRecord();
        awaitEvent("onRecordEnd");
        assertEquals("onRecordEnd -8 " + OPEN_FAILED, event("onRecordEnd"));
    }

    @Test
    public void aFailingMicrophoneIsReleasedAndNotReadAgain() {
        List<AudioRecord> mics = new CopyOnWriteArrayList<>();
        AtomicInteger reads = new AtomicInteger();
        // Every AudioRecord created gets a source that counts its reads and throws. The test
        // expects the first recorder to reach STATE_UNINITIALIZED and the read count to stay at
        // one for another 100 ms.
        ShadowAudioRecord.setSourceProvider(record -> {
            mics.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    reads.incrementAndGet();
                    throw new IllegalStateException("microphone gone");
                }
            };
        });
        prepare();
        assertTrue(RecorderCore.startRecord(clip("clip.mp4").getPath()));
        await("microphone released", () -> !mics.isEmpty() && mics.get(0).getState() == AudioRecord.STATE_UNINITIALIZED);
        sleep(100);
        assertEquals(1, reads.get());
    }

    @Test
    public void speedReachesTheEncoderWithADotInAnyLocale() {
        Locale locale = Locale.getDefault();
        // In the German locale a default-formatted 0.5 prints as "0,500000". The sixth
        // "|"-separated field of the encoder's start parameters must still read "0.500000".
        Locale.setDefault(Locale.GERMANY);
        try {
            CameraBaseView view = prepare();
            assertTrue(RecorderCore.startRecord(clip("clip.mp4").getPath(), "/sdcard/bgm.m4a", 0.5));
            awaitEvent("onRecordBegin 1");
            assertEquals("0.500000", encoder(view).getStartParam().split("\\|")[5]);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void audioEffectsReachTheEncoderAtStart() {
        // Audio settings made before prepare() must reach the encoder when recording starts. A mix
        // factor of 30 arrives as 0.3, and the KTV filter arrives as its ordinal.
        RecorderCore.setAudioFilter(AudioFilter.AUDIO_FILTER_KTV);
        RecorderCore.setAudioNsLevel(1);
        RecorderCore.enableMixAudio(true);
        RecorderCore.setMixFactor(30);
        CameraBaseView view = prepare();
        startAndAwaitAudio(view, clip("clip.mp4"));

        ShadowRecorder encoder = encoder(view);
        assertEquals(AudioFilter.AUDIO_FILTER_KTV.ordinal(), encoder.getAudioFilter());
        assertEquals(1, encoder.getNsLevel());
        assertTrue(encoder.isMixEnabled());
        assertEquals(0.3, encoder.getMixFactor(), 1e-9);

        // During recording, level 2 is accepted and passed to the encoder, while 4 is refused and
        // leaves 2 in place.
        assertTrue(RecorderCore.setAudioNsLevel(2));
        assertFalse(RecorderCore.setAudioNsLevel(4));
        assertEquals(2, encoder.getNsLevel());
    }

    @Test
    public void liveStreamingIsRefusedWithoutLicence() {
        prepare();
        // An rtmp URL and a bare id are both refused with onRecordFailed -1. The event is read
        // without awaiting, so the refusal must be reported before startRecord returns.
        RecorderCore.startRecord("rtmp://host/live");
        assertEquals("onRecordFailed -1 Url\u76f4\u64ad\u529f\u80fd\u672a\u5f00\u901a,\u8bf7\u8054\u7cfb\u6211\u4eec", event("onRecordFailed"));
        events.clear();
        RecorderCore.startRecord("user42");
        assertEquals("onRecordFailed -1 Uid\u76f4\u64ad\u529f\u80fd\u672a\u5f00\u901a,\u8bf7\u8054\u7cfb\u6211\u4eec", event("onRecordFailed"));
        assertFalse(RecorderCore.isRecording() || RecorderCore.isPreparing());
    }

    @Test
    public void encryptMarksAVideoFile() throws Exception {
        File video = clip("video.mp4");
        // A 64-byte zero file reads as unmarked (0). Encrypting it returns 0, after which the
        // check returns 1, and for a missing file both calls return a negative value.
        Files.write(video.toPath(), new byte[64]);
        assertEquals(0, RecorderCore.apiIsRDEncyptVideo(video.getPath()));
        assertEquals(0, RecorderCore.apiRDVideoEncypt(video.getPath()));
        assertEquals(1, RecorderCore.apiIsRDEncyptVideo(video.getPath()));
        assertTrue(RecorderCore.apiIsRDEncyptVideo(clip("none.mp4").getPath()) < 0);
        assertTrue(RecorderCore.apiRDVideoEncypt(clip("none.mp4").getPath()) < 0);
    }
}
