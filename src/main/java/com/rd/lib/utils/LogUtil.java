package com.rd.lib.utils;

import android.util.Log;

/** 日志工具: e/w 总是输出, i/v 仅在调试开启时输出 */
public class LogUtil {
	/**
	 * Debug logging is off by default. The switch is static and covers every tag in the process.
	 */
	private static boolean debug = false;

	/** 开启或关闭调试日志(i/v) */
	public static void enableDebug(boolean enable) {
		debug = enable;
	}

	/** 错误日志 */
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/** 警告日志 */
	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	/** 信息日志, 仅调试时输出 */
	public static void i(String tag, String msg) {
		if (debug) {
			Log.i(tag, msg);
		}
	}

	/** 详细日志, 仅调试时输出 */
	public static void v(String tag, String msg) {
		if (debug) {
			Log.v(tag, msg);
		}
	}
}
