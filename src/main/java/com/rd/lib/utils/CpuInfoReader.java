package com.rd.lib.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** 读取 /proc/cpuinfo */
public class CpuInfoReader {
	private static String cpuInfo;

	/** 首次调用时读取 /proc/cpuinfo 并缓存, 不可读时为空字符串 */
	public static synchronized String readCpuAllInfo() {
		// The first result is cached, including "" after a read failure, so a failed read is never
		// retried. Because the method is synchronized, only one thread reads the file.
		if (null == cpuInfo) {
			StringBuilder sb = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
				String line;
				while (null != (line = reader.readLine())) {
					// readLine() strips the line ends, so they are added back here.
					sb.append(line).append('\n');
				}
				cpuInfo = sb.toString();
			} catch (IOException e) {
				cpuInfo = "";
			}
		}
		return cpuInfo;
	}
}
