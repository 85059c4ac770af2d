package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;

/**
 * 对焦区域与人脸框
 */
final class FocusHelper {

    /**
     * This state is static and shared. A width or height of 0 means there is no region, and
     * drawFaces returns null.
     */
    private static int regionWidth = 0;
    private static int regionHeight = 0;
    private static int regionRotation = 0;
    private static boolean front = false;
    /**
     * 手机倾斜时为false, 此时不画人脸框
     */
    private static boolean adjusting = true;

    /**
     * 清除对焦区域
     */
    static void reset() {
        regionWidth = 0;
        regionHeight = 0;
        regionRotation = 0;
        // reset() leaves adjusting as it is.
        front = false;
    }

    /**
     * 更新预览区域
     */
    static void updateRegion(Context context, int cameraId, int rotation, int width, int height) {
        regionWidth = width;
        regionHeight = height;
        regionRotation = rotation;
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            // getCameraInfo throws RuntimeException for an id the device does not have.
            Camera.getCameraInfo(cameraId, info);
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } catch (RuntimeException e) {
            // An unknown camera id counts as a back camera.
            front = false;
        }
    }

    static void setAdjusting(boolean adjusting) {
        FocusHelper.adjusting = adjusting;
    }

    /**
     * 把人脸框画到一张预览区域大小的新Bitmap上
     */
    static Bitmap drawFaces(Camera.Face[] faces) {
        // Callers must handle null: no faces, no region, or a tilted phone.
        if (null == faces || faces.length == 0 || regionWidth <= 0 || regionHeight <= 0 || !adjusting) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(regionWidth, regionHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(4);
        for (Camera.Face face : faces) {
            // Camera coordinates run from -1000 to 1000 on both axes.
            int left = mapX(face.rect.left);
            int right = mapX(face.rect.right);
            // The front preview is mirrored, so x is flipped, and the ends are swapped to keep
            // left <= right. For example, with width 1000, left/right of 250/500 become 500/750.
            if (front) {
                int mirroredLeft = regionWidth - right;
                right = regionWidth - left;
                left = mirroredLeft;
            }
            // Only x is mirrored; y maps straight across.
            int top = mapY(face.rect.top);
            int bottom = mapY(face.rect.bottom);
            canvas.drawRect(new Rect(left, top, right, bottom), paint);
        }
        return bitmap;
    }

    private static int mapX(int x) {
        // For example, with width 720: -1000 maps to 0, 0 maps to 360, and 1000 maps to 720.
        return (x + 1000) * regionWidth / 2000;
    }

    private static int mapY(int y) {
        return (y + 1000) * regionHeight / 2000;
    }
}
