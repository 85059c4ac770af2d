package com.rd.recorder.api;

/** 预览数据回调(NV21) */
public interface IRecorderPreivewCallBack {
	/** 预览帧, 尺寸不符时data为null且宽高为0 */
	void onPreviewFrame(byte[] data, int width, int height);
}
