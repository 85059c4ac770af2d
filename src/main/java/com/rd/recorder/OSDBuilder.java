/*
 * Turns an app-supplied overlay View into bitmaps placed on video frames. A subclass creates the
 * View in createOsdView, prepare sizes it if it was never laid out, and renderOsd draws it and
 * works out where it sits in the frame. The drawing cycle runs as a Runnable posted through
 * setOsdCallback and scheduleRender, and every post goes through one Handler on the main looper.
 * The update methods only store state and request a layout, while detachView and cleanUp stop
 * pending work.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * 水印(OSD)构建器. 应用继承此类, 在 {@link #createOsdView(ViewGroup, boolean, int)} 中创建水印View,
 * 录制时该View会被定时绘制到视频帧上.
 */
public abstract class OSDBuilder {

    private final Context context;
    /**
     * Bound to the main looper, so tasks posted from any thread run where Views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 是否为TextureView模式
     */
    protected boolean textureMode;
    /**
     * 画面是否旋转了90度
     */
    protected boolean rotated90;
    /**
     * 当前旋转角度
     */
    protected int rotation;

    public OSDBuilder(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * 创建水印View(可自行添加到parent中)
     *
     * @param parent    预览View
     * @param rotated90 画面是否旋转了90度
     * @param rotation  旋转角度
     */
    public abstract View createOsdView(ViewGroup parent, boolean rotated90, int rotation);

    void setTextureMode(boolean textureMode) {
        this.textureMode = textureMode;
    }

    /**
     * 启动绘制循环: 在主线程执行一次task
     */
    void setOsdCallback(Runnable task) {
        handler.post(task);
    }

    /**
     * delayMs毫秒后再次执行task
     */
    void scheduleRender(View view, Runnable task, int delayMs) {
        // Removing first leaves at most one pending copy of the task, so repeated calls reset the
        // delay instead of stacking runs.
        handler.removeCallbacks(task);
        handler.postDelayed(task, delayMs);
    }

    /**
     * 尚无尺寸的View按wrap-content测量并布局, 以便离屏绘制
     */
    void prepare(View view) {
        // Views with both dimensions set keep their layout. An unlaid 0x0 view would make
        // renderOsd return null, so it is laid out at 0,0 here.
        if (null != view && (view.getWidth() == 0 || view.getHeight() == 0)) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }

    /**
     * 把水印View绘制成Bitmap, rect返回其在帧中的位置
     */
    Bitmap renderOsd(View view, Rect rect, int frameWidth, int frameHeight, int rotation,
                     boolean rotated, int offsetX, int offsetY) {
        // A 0x0 view cannot back a Bitmap.
        if (null == view || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int left = 0;
        int top = 0;
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            // A parent without a size gives no scale, so the view counts as sitting at 0,0.
            if (parentView.getWidth() > 0 && parentView.getHeight() > 0) {
                // Scales the view's position in its parent to frame pixels, and the long cast
                // keeps the product from overflowing. Example: left 100 in a 720-wide parent on a
                // 1280-wide frame gives 100*1280/720 = 177 after integer division. Only the
                // position scales; the rect keeps the bitmap's own size.
                left = (int) ((long) view.getLeft() * frameWidth / parentView.getWidth());
                top = (int) ((long) view.getTop() * frameHeight / parentView.getHeight());
            }
        }
        // Moves the position into the cropped frame and clamps it at the edge: left 177 with
        // offsetX 200 becomes 0, not -23.
        left = Math.max(0, left - offsetX);
        top = Math.max(0, top - offsetY);
        rect.set(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
        return bitmap;
    }

    /**
     * 画面旋转状态改变
     */
    public void updateView(View view, boolean rotated90) {
        this.rotated90 = rotated90;
        if (null != view) {
            view.requestLayout();
        }
    }

    /**
     * 屏幕方向改变
     */
    public void onOriChange(View view) {
        if (null != view) {
            view.requestLayout();
        }
    }

    /**
     * 旋转角度改变
     */
    public void updateRotation(int rotation, View view) {
        this.rotation = rotation;
        if (null != view) {
            view.requestLayout();
        }
    }

    /**
     * 停止绘制task, 并从parent中移除水印View
     */
    void detachView(View view, ViewGroup parent, Runnable task) {
        // The task is removed before the view leaves its parent. The view is removed only if
        // parent really is its parent.
        handler.removeCallbacks(task);
        if (null != view && null != parent && view.getParent() == parent) {
            parent.removeView(view);
        }
    }

    /**
     * 移除所有待执行的任务
     */
    void cleanUp() {
        handler.removeCallbacksAndMessages(null);
    }
}
