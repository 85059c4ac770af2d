package com.rd.recorder;

import android.hardware.Camera;

/** 相机变焦控制, 由应用实现 */
public interface ICameraZoomHandler {
	/** 当前打开的摄像头 */
	void setMainCamera(Camera camera);

	/** 摄像头打开后初始化变焦 */
	void initializeZoom();

	/** 期望的变焦值 */
	int getZoomValue();

	/** 设置变焦状态, 0为复位 */
	void setZoomState(int state);
}
