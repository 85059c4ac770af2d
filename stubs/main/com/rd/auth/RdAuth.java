/*
 * Stand-in for the vendor's licence/auth server (not available): there is no server to ask, so
 * every live-streaming feature is refused and the uid request is never answered.
 */
package com.rd.auth;

import android.content.Context;

public class RdAuth {

	/** 功能未开通 (0 = 允许, 1 = 已过期, 其他 = 未开通) */
	private static final int NOT_ENABLED = 2;

	/** 初始化授权 (无服务器, 不保存任何内容) */
	public static void init(Context context, String key, String secret) {
	}

	/** Url直播授权: 始终返回2 (未开通) */
	public static int enableLiveBase() {
		return NOT_ENABLED;
	}

	/** Uid直播授权: 始终返回2 (未开通) */
	public static int enableLiveYun() {
		return NOT_ENABLED;
	}

	/** 请求uid的推流地址 (无服务器, 不会回应) */
	public static void getUidRtmp(String json) {
	}
}
