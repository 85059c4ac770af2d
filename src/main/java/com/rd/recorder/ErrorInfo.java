package com.rd.recorder;

/**
 * 原生错误码与应用结果码的对应关系
 */
class ErrorInfo {
	/** 原生错误号 */
	int errorNo;
	/** 返回给应用的结果码 */
	int appResult;
	/** 错误描述 */
	String message;

	/**
	 * This is a plain holder with no checks, and message may be null.
	 */
	ErrorInfo(int errorNo, int appResult, String message) {
		this.errorNo = errorNo;
		this.appResult = appResult;
		this.message = message;
	}
}
