package com.rd.lib.utils;

import android.graphics.PixelFormat;

/** 设备能力判断 */
public class DeviceSupportUtils {
	/** ImageReader的像素格式: 帧由EGL渲染到该格式的ImageReader, 为 PixelFormat.RGBA_8888 */
	public static int getImageReaderFormat() {
		return PixelFormat.RGBA_8888;
	}

	/** 是否支持全关键帧编码: MediaCodec 从 API 18 起接受全关键帧间隔 */
	public static boolean checkSupportAllKeyFrame() {
		// This uses the same API 18 threshold as hasJELLY_BEAN_MR2().
		return CoreUtils.hasJELLY_BEAN_MR2();
	}
}
