/*
 * Sends log text at info level and exception stack traces at error level to LogUtil, both under
 * the tag VideoConfig.
 */
package com.rd.recorder.utils;

import android.util.Log;

import com.rd.lib.utils.LogUtil;

/** 录制库日志输出 */
public class VideoConfig {
	private static final String TAG = "VideoConfig";

	/** 写入一条日志(调试开启时输出) */
	public static void writeLog(String msg) {
		LogUtil.i(TAG, msg);
	}

	/** 写入异常堆栈 */
	public static void writeThrowable(Throwable throwable) {
		LogUtil.e(TAG, Log.getStackTraceString(throwable));
	}
}
