package com.rd.recorder.api;

/** 带截图结果的录制回调 */
public interface IRecorderCallBackShot extends IRecorderCallBack {
	/** 截图完成, code为1时成功 */
	void onScreenShot(int code, String path);
}
