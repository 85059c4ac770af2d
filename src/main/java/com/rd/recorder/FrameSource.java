package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;


/**
 * FrameRefresher 的画面来源：一张静态图片，按每秒25帧刷新
 */
class FrameSource {
	/** 静态图片按每秒25帧显示，每帧40毫秒 */
	private static final long FRAME_DURATION = 40;

	private Bitmap bitmap;
	/**
	 * These rects are reused on every draw to avoid allocating per frame, so draw() must not run
	 * on two threads at once.
	 */
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/** 静态图片不需要上下文 */
	FrameSource(Context context) {
	}

	/** 解码图片文件；解码失败时保持未就绪 */
	void open(String path) {
		// decodeFile returns null on failure, so a failed open also drops any image from an
		// earlier open.
		bitmap = BitmapFactory.decodeFile(path);
	}

	boolean isReady() {
		return null != bitmap;
	}

	long getFrameDuration() {
		// 40 ms is 1000 / 25.
		return FRAME_DURATION;
	}

	/** 静态图片每帧相同, 前进不改变画面 */
	void advance(long ms) {
	}

	/**
	 * 把图片缩放绘制到 left/top/width/height 区域。partCount、pixels、offsets、patternIds 和 pattern
	 * 是分块或图案画面用的参数，静态图片不使用。
	 */
	void draw(Canvas canvas, int left, int top, int width, int height, int partCount, int[] pixels, int[] offsets, int[] patternIds, RectF pattern) {
		// Nothing is drawn until an open has succeeded.
		if (null == bitmap) {
			return;
		}
		// The whole image is stretched to fill the region, and its aspect ratio is not kept.
		srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		dstRect.set(left, top, left + width, top + height);
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
	}
}
