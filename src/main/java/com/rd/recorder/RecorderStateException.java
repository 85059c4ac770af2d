/*
 * A RemoteException that also carries an int result code for the app, -1 unless given. The
 * three-argument form also attaches a cause.
 */
package com.rd.recorder;

import android.os.RemoteException;

/**
 * 录制状态异常，携带返回给应用的结果码
 */
class RecorderStateException extends RemoteException {
	private int result;

	/** 结果码为 -1 */
	public RecorderStateException(String message) {
		this(-1, message);
	}

	public RecorderStateException(int result, String message) {
		super(message);
		this.result = result;
	}

	public RecorderStateException(int result, String message, Throwable cause) {
		this(result, message);
		initCause(cause);
	}

	/** 结果码 */
	public int getResult() {
		return result;
	}
}
