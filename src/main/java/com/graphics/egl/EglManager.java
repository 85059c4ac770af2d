package com.graphics.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Wraps EGL14: one display, one RGBA8888 OpenGL ES 2 config and one context, plus the window and
 * pbuffer surfaces made from them.
 */
public class EglManager {

    /**
     * These three fields are set once by the constructor and used by every surface made
     * afterwards.
     */
    private EGLDisplay eglDisplay;
    private EGLConfig eglConfig;
    private EGLContext eglContext;

    /**
     * Makes a context that shares nothing.
     */
    public EglManager() {
        this(null, 0);
    }

    /**
     * @param sharedContext context to share textures with, or null for none
     * @param flags         reserved, pass 0
     */
    public EglManager(EGLContext sharedContext, int flags) {
        // eglCreateContext expects the EGL_NO_CONTEXT sentinel, not null.
        if (null == sharedContext) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (null == eglDisplay || eglDisplay.equals(EGL14.EGL_NO_DISPLAY)) {
            throw new RuntimeException("eglGetDisplay failed");
        }
        int[] version = new int[2];
        // The major version goes into version[0] and the minor into version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }

        // The config asks for both the window and the pbuffer bit, so one config serves both
        // createWindowSurface and createPbufferSurface. The 8-bit alpha matches the RGBA readback
        // in OffscreenSurface.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        // Only one config is requested, and eglChooseConfig returns its best match first.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] <= 0 || null == configs[0]) {
            throw new RuntimeException("eglChooseConfig found no RGBA8888 ES2 config");
        }
        eglConfig = configs[0];

        // Client version 2 must agree with EGL_OPENGL_ES2_BIT in the config.
        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttribs, 0);
        if (null == eglContext || eglContext.equals(EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * Makes a window surface for a Surface, SurfaceTexture, SurfaceHolder or SurfaceView.
     */
    public EGLSurface createWindowSurface(Object surface) {
        // An empty attribute list still needs its EGL_NONE terminator.
        int[] attribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, attribs, 0);
        if (null == eglSurface || eglSurface.equals(EGL14.EGL_NO_SURFACE)) {
            throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return eglSurface;
    }

    /**
     * Makes an offscreen surface of the given size.
     */
    public EGLSurface createPbufferSurface(int width, int height) {
        int[] attribs = {
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
        };
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, attribs, 0);
        if (null == eglSurface || eglSurface.equals(EGL14.EGL_NO_SURFACE)) {
            throw new RuntimeException("eglCreatePbufferSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return eglSurface;
    }

    /**
     * Makes the context current on this thread, drawing to and reading from the surface.
     */
    public void makeCurrent(EGLSurface eglSurface) {
        // A context can be current on only one thread at a time, so draw and read calls must run
        // on the thread that called this.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * If the surface is still current, EGL puts off destroying it until it stops being current.
     */
    public void destroySurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
    }

    /**
     * Makes nothing current, then destroys the context and terminates the display.
     */
    public void release() {
        // The context is released from this thread first, so it can really be freed. The manager
        // cannot be used after this.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglTerminate(eglDisplay);
    }
}
