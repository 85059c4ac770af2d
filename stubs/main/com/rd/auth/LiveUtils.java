/*
 * Stand-in for the vendor's live-streaming cloud (not available): with no server, the calls do
 * nothing and never call back; only the device description is real.
 */
package com.rd.auth;

import android.content.Context;
import android.os.Build;

import com.rd.http.AsyncHttpResponseHandler;

public class LiveUtils {

	public static void initApp(Context context, String appKey, String appSecret) {
	}

	public static void initDeviceinfo(Context context) {
	}

	/** 设备描述: 厂商 型号, Android版本 (SDK级别) */
	public static String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + ", Android "
				+ Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
	}

	public static void setReconnection(String liveId) {
	}

	public static void setLiveEnd(String liveId) {
	}

	public static void setLivePausing(String liveId) {
	}

	/** 获取上传路径 (无服务器, 不回调) */
	public static void getuploadpath(AsyncHttpResponseHandler handler, String liveId) {
	}

	/** 上传文件: 返回null (未上传) */
	public static String postFile(String uploadPath, String filePath, String liveId) {
		return null;
	}

	/** 获取用户信息 (无服务器, 不回调) */
	public static void getUserinfo(AsyncHttpResponseHandler handler, String uid) {
	}
}
