package com.rd.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/** 通用工具: 应用上下文, 系统版本及网络状态 */
public class CoreUtils {
	/**
	 * Only the application context is kept, so this static field holds no activity. It stays null
	 * until init() is called.
	 */
	private static Context context;

	/** 保存应用上下文 */
	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	/** 获取 {@link #init(Context)} 保存的应用上下文 */
	public static Context getContext() {
		return context;
	}

	/** SDK_INT >= 8 */
	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= 8;
	}

	/** SDK_INT >= 16 */
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= 16;
	}

	/** SDK_INT >= 18 */
	public static boolean hasJELLY_BEAN_MR2() {
		return Build.VERSION.SDK_INT >= 18;
	}

	/** SDK_INT >= 19 */
	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= 19;
	}

	/** SDK_INT >= 23 */
	public static boolean hasM() {
		return Build.VERSION.SDK_INT >= 23;
	}

	/** 应用的 targetSdkVersion */
	public static int getTargetSdk(Context context) {
		// This reads from the context passed in, not from the one saved by init().
		return context.getApplicationInfo().targetSdkVersion;
	}

	/** 网络状态: 0 无连接, 1 Wi-Fi, 2 移动网络, 3 其它已连接网络(需ACCESS_NETWORK_STATE权限) */
	public static int checkNetworkInfo(Context context) {
		// A null context reads as "no connection".
		if (null == context) {
			return 0;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == cm) {
			return 0;
		}
		// Without ACCESS_NETWORK_STATE this call throws SecurityException, and nothing here
		// catches it.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (null == info || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return 2;
		}
		// Any other connected type, such as Ethernet, ends up as 3.
		return 3;
	}
}
