package com.rd.recorder;

import com.rd.recorder.api.IRecorderCallBack;

/** 带重连通知的录制回调 */
public interface IRecorderListener extends IRecorderCallBack {
	/** 直播重连状态 */
	void onReconnection(int code, String cause);
}
