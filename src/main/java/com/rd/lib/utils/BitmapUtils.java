package com.rd.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;

/** 图片缩放与保存 */
public class BitmapUtils {
	/** 新建 w x h 图片: 源图等比放大铺满后居中裁剪; src为null或w/h<=0时返回null */
	public static Bitmap getScaleBitmap(Bitmap src, int w, int h) {
		if (null == src || w <= 0 || h <= 0) {
			return null;
		}
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		Rect srcRect;
		// Aspect ratios are compared by multiplying across in long, which avoids both division and
		// int overflow. For example, a 1920x1080 source into 320x320: the source is wider, cropW =
		// 1080, left = 420.
		if ((long) srcW * h > (long) srcH * w) {
			int cropW = (int) ((long) srcH * w / h);
			int left = (srcW - cropW) / 2;
			srcRect = new Rect(left, 0, left + cropW, srcH);
		} else {
			// An equal aspect ratio also ends up here, with cropH equal to srcH and top equal to
			// 0.
			int cropH = (int) ((long) srcW * h / w);
			int top = (srcH - cropH) / 2;
			srcRect = new Rect(0, top, srcW, top + cropH);
		}
		return draw(src, srcRect, w, h);
	}

	/** 新建 w x h 图片: 源图直接缩放; src为null或w/h<=0时返回null */
	public static Bitmap getZoomBitmap(Bitmap src, int w, int h) {
		if (null == src || w <= 0 || h <= 0) {
			return null;
		}
		return draw(src, new Rect(0, 0, src.getWidth(), src.getHeight()), w, h);
	}

	/** 以给定质量保存为JPEG文件 */
	public static void saveBitmapToFile(Bitmap bmp, int quality, String path) throws IOException {
		// Any existing file is overwritten, and the stream is closed even if compress throws.
		try (FileOutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
	}

	private static Bitmap draw(Bitmap src, Rect srcRect, int w, int h) {
		Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dst);
		// The filter flag gives smoothed scaling rather than nearest-pixel scaling.
		canvas.drawBitmap(src, srcRect, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
		return dst;
	}
}
