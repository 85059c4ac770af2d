package com.graphics.egl;

import android.graphics.Bitmap;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A pbuffer surface of a fixed size whose pixels can be read back into a bitmap.
 */
public class OffscreenSurface {

    private EglManager egl;
    private EGLSurface eglSurface;
    private int width;
    private int height;

    public OffscreenSurface(EglManager egl, int width, int height) {
        this.egl = egl;
        this.width = width;
        this.height = height;
        // The size is fixed here; getBitmap reads exactly width by height.
        eglSurface = egl.createPbufferSurface(width, height);
    }

    public void makeCurrent() {
        egl.makeCurrent(eglSurface);
    }

    /**
     * Reads the current RGBA pixels into a new ARGB_8888 bitmap, top row first.
     */
    public Bitmap getBitmap() throws IOException {
        // RGBA is 4 bytes per pixel. For example, 320x180 gives 1280-byte rows and 230400 bytes in
        // all.
        int rowBytes = width * 4;
        ByteBuffer pixels = ByteBuffer.allocateDirect(rowBytes * height).order(ByteOrder.nativeOrder());
        // This reads whatever surface is current on the calling thread, so makeCurrent() must come
        // first. RGBA rows are multiples of 4 bytes, so the default pack alignment adds no
        // padding.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

        // GL's first row is the bottom one, so rows are copied in reverse order.
        ByteBuffer flipped = ByteBuffer.allocateDirect(rowBytes * height).order(ByteOrder.nativeOrder());
        byte[] row = new byte[rowBytes];
        for (int y = height - 1; y >= 0; y--) {
            pixels.position(y * rowBytes);
            pixels.get(row);
            flipped.put(row);
        }
        flipped.rewind();

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // ARGB_8888 keeps its bytes in R, G, B, A order in memory, so GL's RGBA bytes copy across
        // without swapping.
        bmp.copyPixelsFromBuffer(flipped);
        return bmp;
    }

    public void release() {
        egl.destroySurface(eglSurface);
        eglSurface = null;
    }
}
