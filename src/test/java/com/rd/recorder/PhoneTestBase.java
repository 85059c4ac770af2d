/*
 * Shared Robolectric setup for the recorder tests. Before each test it grants camera, audio and
 * storage permissions, lists cameras, installs a paced sine-wave microphone, opens an Activity
 * holding the container and initializes RecorderCore. After each test it tears RecorderCore down
 * and clears both the RecorderManager singleton and the microphone source. Callbacks are stored as
 * text in events. await polls a condition while pumping the main looper, because recording work
 * runs on real background threads.
 */
package com.rd.recorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.rd.recorder.api.IRecorderCallBackShot;
import com.rd.recorder.api.RecorderCore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone for the tests: permissions, a back and a front camera, a microphone paced like
 * real audio, camera frames, and an Activity holding the preview container.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
    protected Application app;
    protected RelativeLayout container;
    /**
     * Callback threads write to this list while the test thread reads it, so it is a synchronized
     * list, and event() holds its lock while iterating.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** Records every callback as "name code cause". */
    protected final IRecorderCallBackShot callBack = new IRecorderCallBackShot() {
        public void onPrepared(int code, String cause) { events.add("onPrepared " + code + " " + cause); }
        public void onCamera(int code, String cause) { events.add("onCamera " + code + " " + cause); }
        public void onPermissionFailed(int code, String cause) { events.add("onPermissionFailed " + code + " " + cause); }
        // Keeps only the duration for status callbacks.
        public void onGetRecordStatus(int duration, int estimate, int size) { events.add("onGetRecordStatus " + duration); }
        public void onRecordBegin(int code, String cause) { events.add("onRecordBegin " + code + " " + cause); }
        public void onRecordFailed(int code, String cause) { events.add("onRecordFailed " + code + " " + cause); }
        public void onRecordEnd(int code, String path) { events.add("onRecordEnd " + code + " " + path); }
        public void onScreenShot(int code, String path) { events.add("onScreenShot " + code + " " + path); }
    };

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Delivers at most 2048 samples per read and sleeps for their play time at 44100
                // Hz: 2048 * 1000 / 44100 = 46 ms. Audio thus arrives at about real pace, and the
                // sine of amplitude 8000 gives audible, non-silent data.
                int n = Math.min(size, 2048);
                sleep(n * 1000L / 44100);
                for (int i = 0; i < n; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(i / 10.0));
                }
                return n;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new RelativeLayout(activity);
        activity.setContentView(container);
        idle();
        RecorderCore.initialize(app, "key", "secret", null);
    }

    @After
    public void tearDownPhone() {
        RecorderCore.onDestory();
        idle();
        // Clears the singleton by reflection so the next test builds a fresh RecorderManager.
        ReflectionHelpers.setStaticField(RecorderManager.class, "instance", null);
        ShadowAudioRecord.clearSource();
    }

    /** Two cameras are listed, but camera 1 has no info, so it fails while it is being configured. */
    protected static void listFailingCamera() {
        // The listed cameras are cleared first, so only ids 0 and 2 carry info.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, so callers that check it still
            // see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs what is due on the main looper, moving its clock on a little. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Idles the main looper until the condition holds (background threads run in real time). */
    protected static void await(String what, BooleanSupplier condition) {
        // Each condition gets 10 seconds of wall time. Every poll advances the main looper 10 ms
        // and then sleeps 5 ms for real, and the assertion fails with the label once time runs
        // out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            sleep(5);
        }
    }

    protected void awaitEvent(String prefix) {
        await(prefix, () -> null != event(prefix));
    }

    /** The first event starting with prefix, or null. */
    protected String event(String prefix) {
        synchronized (events) {
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Prepares the camera preview in the container and waits for onPrepared. */
    protected CameraBaseView prepare() {
        RecorderCore.onPrepare(container, callBack);
        awaitEvent("onPrepared");
        // Once onPrepared has arrived, the camera view is taken to be the container's first child.
        return (CameraBaseView) container.getChildAt(0);
    }

    protected ShadowRecorder encoder(CameraBaseView view) {
        // The recorder's shadow exposes what the encoder received, such as audio bytes, texture
        // ids and start parameters.
        return Shadow.extract(view.recorder);
    }

    protected static GL2Renderer renderer(CameraBaseView view) {
        return ReflectionHelpers.getField(view, "renderer");
    }

    /** The camera writes a frame into the renderer's SurfaceTexture. */
    protected void frame(CameraBaseView view) {
        SurfaceTexture texture = renderer(view).getSurfaceTexture();
        // Calls SurfaceTexture's static postEventFromNative with a weak reference to the
        // renderer's texture. This dispatches the texture's frame-available callback, and idling
        // runs what that callback posts.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(texture)));
        idle();
    }
}
