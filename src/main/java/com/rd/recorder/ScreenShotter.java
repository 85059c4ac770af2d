/*
 * Takes one screenshot on a separate thread that runs its own Looper. The thread uses an EGL
 * manager built from the renderer's context to render a frame's filter parameters into an
 * offscreen surface, reads the pixels back as a Bitmap and passes it to the callback. takeShot
 * starts the worker, and the caller blocks until the worker's handler exists. It then queues a
 * config message, which creates the offscreen surface and makes it current, followed by a shot
 * message. The worker handles messages in order, so the surface exists before the shot draws.
 * After reading, the shot queues a stop that releases EGL and then a quit that ends the loop.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.graphics.egl.EglManager;
import com.graphics.egl.OffscreenSurface;

import java.io.IOException;
import java.lang.ref.WeakReference;

class ScreenShotter implements Runnable {

    /**
     * lock guards ready, running and the creation of the handler between the caller and the worker
     * thread.
     */
    private Object lock = new Object();
    private boolean ready, running;
    /**
     * Written on the worker thread and read on the caller's thread, so it is volatile.
     */
    private volatile PreviewerHandler handler;
    private String path;
    private int quality;

    private EglManager eglManager;
    private OffscreenSurface eglSurface;
    private ShotCallback callback;

    /**
     * Handles messages on the shot thread.
     */
    private static class PreviewerHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep the shotter alive. Messages that
         * arrive after the shotter is gone are logged and dropped.
         */
        private WeakReference<ScreenShotter> owner;

        public PreviewerHandler(ScreenShotter owner) {
            this.owner = new WeakReference<ScreenShotter>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            ScreenShotter screenShotter = owner.get();
            if (screenShotter == null) {
                Log.w("EglShotView", "PreviewerHandler.handleMessage: Previewer is null");
                return;
            }
            switch (what) {
                case 0:
                    screenShotter.applyConfig((TexturePreviewConfig) obj);
                    break;
                case 1:
                    screenShotter.handleStop();
                    break;
                case 2:
                    screenShotter.handleShot((FilterParams) obj);
                    break;
                case 5: {
                    // Quitting the looper lets run() return and reset its flags.
                    Looper.myLooper().quit();
                    break;
                }
                default:
                    // An unknown message id fails loudly.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    private class TexturePreviewConfig {
        int width, height, quality;
        String path;

        public TexturePreviewConfig(int width, int height, String path, int quality) {
            super();
            this.width = width;
            this.height = height;
            this.path = path;
            this.quality = quality;
        }

        @Override
        public String toString() {
            return "TexturePreviewConfig [width=" + width + ", height="
                    + height + ", path=" + path + "]";
        }

    }

    public interface ShotCallback {
        void onBitmap(Bitmap bmp);
    }

    public ScreenShotter(ShotCallback callback) {
        super();
        this.callback = callback;
    }

    public void takeShot(EGLContext ctx, int width, int height, String filePath, int quality, FilterParams filterParams) {
        if (null == eglManager) {
            // The EGL manager is created once with the caller's context. releaseEgl nulls it, so a
            // later shot builds a new one.
            eglManager = new EglManager(ctx, 0);
        }

        startWorker(new TexturePreviewConfig(width, height, filePath, quality));
        sendShot(filterParams);
    }

    public String getPath() {
        return path;
    }

    public int getQuality() {
        return quality;
    }

    public void startWorker(TexturePreviewConfig config) {
        synchronized (lock) {
            // A second call while the worker is running returns without queuing the config.
            if (running) {
                Log.w("EglShotView", "Previewer thread already running");
                return;
            }
            running = true;
            new Thread(this, "ScreenShot").start();
            while (!ready) {
                try {
                    // Waits until the worker has created its handler and set ready.
                    lock.wait();
                } catch (InterruptedException ie) {
                    /* not expected */
                }
            }
        }

        // The config is queued before the shot, so the offscreen surface exists before any
        // drawing.
        handler.sendMessage(handler.obtainMessage(0, config));
    }

    /**
     * Tells the Previewer thread to stop.
     */
    public void stopShot() {
        if (null != handler) {
            handler.sendMessage(handler.obtainMessage(1));
            // Quit the looper so the thread ends.
            handler.sendMessage(handler.obtainMessage(5));
        }
    }

    // Queue a shot of the given frame.
    public void sendShot(FilterParams filterParams) {
        synchronized (lock) {
            // When the worker is not ready, the shot is dropped and the callback is never called.
            if (!ready) {
                return;
            }
            handler.sendMessage(handler.obtainMessage(2, 0, 0, filterParams));
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (lock) {
            // The handler is created after Looper.prepare, so it is bound to this thread's looper.
            handler = new PreviewerHandler(this);
            ready = true;
            lock.notify();
        }
        Looper.loop();

        // Once the loop ends the flags are reset, which lets startWorker start a new thread.
        synchronized (lock) {
            running = false;
            ready = false;
            handler = null;
        }
    }

    private void applyConfig(TexturePreviewConfig config) {
        path = config.path;
        quality = config.quality;
        createEgl(config.width, config.height);
    }

    private void handleShot(FilterParams filterParams) {
        // The renderer draws the frame into the current offscreen surface, and the pixels are read
        // from it. The stop and quit are queued whether or not there was a renderer.
        if (null != filterParams.renderer) {
            filterParams.renderer.setFilterParams(filterParams);
            readPixels();
        }
        stopShot();
    }

    private void handleStop() {
        releaseEgl();
    }

    private void readPixels() {
        try {
            Bitmap bmp = eglSurface.getBitmap();
            if (callback != null) {
                callback.onBitmap(bmp);
            }
        } catch (IOException e) {
            if (callback != null) {
                // A failed read-back still calls the callback, passing null.
                callback.onBitmap(null);
            }
        }
    }

    private void createEgl(int width, int height) {
        eglSurface = new OffscreenSurface(eglManager, width, height);
        eglSurface.makeCurrent();
    }

    private void releaseEgl() {
        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }
        if (eglManager != null) {
            eglManager.release();
            eglManager = null;
        }
    }

}
