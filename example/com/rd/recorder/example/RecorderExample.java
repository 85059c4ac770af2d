package com.rd.recorder.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.rd.recorder.api.IRecorderCallBackShot;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's example: an app that records a short clip with one pause, takes a screenshot and
 * prints every callback it gets. Robolectric plays the phone (permissions, cameras, microphone,
 * camera frames); the app uses the library only through RecorderCore.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {
    /**
     * Callbacks may arrive on threads other than the test thread, while seen() iterates this list
     * on the test thread; a copy-on-write list lets both run without locking.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();

    /**
     * Each line starts with the callback's name, and seen() matches on that prefix, so the text
     * before "(" must stay the exact name.
     */
    private final IRecorderCallBackShot callBack = new IRecorderCallBackShot() {
        public void onPrepared(int code, String cause) { print("onPrepared(" + code + ", " + cause + ")"); }
        public void onCamera(int code, String cause) { print("onCamera(" + code + ", " + cause + ")"); }
        public void onPermissionFailed(int code, String cause) { print("onPermissionFailed(" + code + ", " + cause + ")"); }
        public void onGetRecordStatus(int duration, int estimate, int size) { print("onGetRecordStatus(" + duration + " ms)"); }
        public void onRecordBegin(int code, String cause) { print("onRecordBegin(" + code + ", " + cause + ")"); }
        public void onRecordFailed(int code, String cause) { print("onRecordFailed(" + code + ", " + cause + ")"); }
        public void onRecordEnd(int code, String path) { print("onRecordEnd(" + code + ", " + path + ")"); }
        public void onScreenShot(int code, String path) { print("onScreenShot(" + code + ", " + path + ")"); }
    };

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        RelativeLayout container = playThePhone(app);

        // The result of initialize is only printed; the run continues whatever it returns.
        System.out.println("initialize: " + RecorderCore.initialize(app, "demo-key", "demo-secret", null));
        // Keep these in step with the phone below: 25 fps matches the 40 ms per frame in frames(),
        // and 44100 matches the sample rate the microphone source is paced at.
        RecorderCore.setEncoderConfig(new RecorderConfig().setVideoSize(640, 360).setVideoFrameRate(25)
                .setVideoBitrate(800 * 1000).setAudioEncodingParameters(1, 44100, 64000));
        RecorderCore.onPrepare(container, callBack);
        // onPrepare reports back through callbacks, so the main looper has to be idled until
        // onPrepared shows up.
        waitFor("onPrepared", container);

        File clip = new File(app.getFilesDir(), "clip.mp4");
        File shot = new File(app.getFilesDir(), "shot.jpg");
        RecorderCore.startRecord(clip.getPath());
        waitFor("onRecordBegin", container);
        // 10 frames at 40 ms is about 400 ms of recording; the 5 frames taken while paused add
        // about 200 ms more.
        frames(container, 10);
        System.out.println("onPauseRecord: " + RecorderCore.onPauseRecord());
        frames(container, 5);
        System.out.println("onContinueRecord: " + RecorderCore.onContinueRecord());
        frames(container, 10);
        RecorderCore.screenshot(false, shot.getPath(), 320, 180, 80);
        // This loop has no time limit; it keeps feeding one frame at a time until onScreenShot has
        // been seen.
        while (!seen("onScreenShot")) {
            frames(container, 1);
        }
        RecorderCore.stopRecord();
        waitFor("onRecordEnd", container);
        RecorderCore.onDestory();

        // A file that was never written prints "missing" instead of a length.
        for (File f : new File[] {clip, shot}) {
            System.out.println("file " + f.getName() + ": " + (f.exists() ? f.length() + " bytes" : "missing"));
        }
    }

    /** The phone's part: permissions, a back and a front camera, a microphone, and the screen. */
    private static RelativeLayout playThePhone(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Camera id 0 is facing 0 (back) with orientation 90; id 1 is facing 1 (front) with
        // orientation 270.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // A read returns at most 2048 samples and sleeps as long as they would last at
                // 44100 Hz, so 2048 samples sleep 46 ms. The sine has a period of about 63
                // samples, which is roughly 700 Hz, and it restarts at phase 0 on every read.
                int n = Math.min(size, 2048);
                sleep(n * 1000L / 44100);
                for (int i = 0; i < n; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(i / 10.0));
                }
                return n;
            }
        });
        // setup() takes the activity to resumed, so the container is attached to a window before
        // the recorder adds its preview to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        return container;
    }

    /** The camera writes frames, 25 a second, into the texture the preview renders from. */
    private static void frames(RelativeLayout container, int count) {
        // This reaches into the recorder's preview through reflection: child 0 of the container
        // must have a "renderer" field with getSurfaceTexture(). Renaming either one breaks the
        // example.
        Object renderer = ReflectionHelpers.getField(container.getChildAt(0), "renderer");
        SurfaceTexture texture = ReflectionHelpers.callInstanceMethod(renderer, "getSurfaceTexture");
        for (int i = 0; i < count; i++) {
            // Calls the static SurfaceTexture method that the platform uses to announce a new
            // frame, so frame-available listeners run.
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(texture)));
            // Idling 40 ms moves the looper clock forward by one frame at 25 fps, and the real
            // sleep keeps wall-clock time in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            sleep(40);
        }
    }

    private void waitFor(String callback, RelativeLayout container) {
        // The wait gives up after 10 s without any error, and the next step runs anyway.
        long end = System.currentTimeMillis() + 10000;
        while (!seen(callback) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
    }

    /**
     * This is a prefix match. If the run is waiting for "onRecordEnd" and gets onRecordFailed
     * instead, it only ends through the timeout.
     */
    private boolean seen(String callback) {
        for (String s : received) {
            if (s.startsWith(callback)) {
                return true;
            }
        }
        return false;
    }

    private void print(String line) {
        received.add(line);
        System.out.println("callback " + line);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so the sleep simply ends early.
            Thread.currentThread().interrupt();
        }
    }
}
