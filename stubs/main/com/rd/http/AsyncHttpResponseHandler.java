/*
 * Stand-in for the vendor's HTTP client callback (not available): apps override onSuccess; the
 * stand-in servers never call it.
 */
package com.rd.http;

import android.os.Looper;

public class AsyncHttpResponseHandler {

	public AsyncHttpResponseHandler(Looper looper) {
	}

	/** 请求成功 */
	public void onSuccess(String response) {
	}
}
