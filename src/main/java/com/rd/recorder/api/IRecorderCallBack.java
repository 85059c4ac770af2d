package com.rd.recorder.api;

/** 录制逻辑回调接口 */
public interface IRecorderCallBack {
	/**
	 * 录制准备完成，处于待命状态，要开始录制，请调用{@link RecorderCore#startRecord(String)}
	 */
	void onPrepared(int code, String cause);

	/**
	 * 相机状态回调
	 */
	void onCamera(int code, String cause);

	/** 没有权限，需要requestPermissions */
	void onPermissionFailed(int code, String cause);

	/** 获取或重置录制状态 */
	void onGetRecordStatus(int duration, int estimateDuration, int estimateSize);

	/** 录制开始 */
	void onRecordBegin(int code, String cause);

	/** 某个步骤失败<br/> */
	void onRecordFailed(int code, String cause);

	/** 录制结束 */
	void onRecordEnd(int code, String videoPath);
}
