/*
 * Keeps one temporary directory, set by init, and hands out timestamped paths inside it that do
 * not yet exist. init must run before createTempPath.
 */
package com.rd.recorder.utils;

import android.text.TextUtils;

import com.rd.lib.utils.CoreUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 临时文件工具 */
public class RecorderUtils {
	private static File tempDir;

	/** 设置临时文件目录: customPath, 为空时用 CoreUtils.getContext().getFilesDir(); 并创建该目录 */
	public static void init(String customPath) {
		if (TextUtils.isEmpty(customPath)) {
			tempDir = CoreUtils.getContext().getFilesDir();
		} else {
			tempDir = new File(customPath);
		}
		tempDir.mkdirs();
	}

	/** 在临时目录下生成唯一路径, 如 20261212_053801_123.jpg, 已存在时追加序号 */
	public static synchronized String createTempPath(String ext) {
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		File file = new File(tempDir, name + "." + ext);
		// A taken name gets _1, _2 and so on before the extension. The file is not created, so the
		// path stays free only until something writes to it.
		for (int i = 1; file.exists(); i++) {
			file = new File(tempDir, name + "_" + i + "." + ext);
		}
		return file.getAbsolutePath();
	}
}
