/*
 * Holds a fixed set of legacy live-stream settings. Every field is private, set by its initializer
 * and exposed only through a getter, so nothing in the class changes a value after construction
 * and any two instances report the same settings. It implements Serializable with no custom
 * serialization, so all eleven fields travel with it.
 */
package com.rd.recorder;

import java.io.Serializable;

/** 旧版直播配置(只读默认值), 由 RecorderManager.setEncoderConfig(LiveConfig) 读取 */
public class LiveConfig implements Serializable {
	/**
	 * 640x360 is 16:9, the same size CameraSettings.setDefault uses for its output.
	 */
	private int videoWidth = 640;
	private int videoHeight = 360;
	private int frameRate = 25;
	private int bitrate = 800000;
	private boolean enableHW = true;
	private int keyFrameTime = 1;
	private boolean front = true;
	private boolean enableBeautify = true;
	private boolean enableFrontMirror = false;
	private boolean enableAutoFocus = false;
	private boolean enableAutoFocusRecording = false;

	/** 视频宽, 默认640 */
	public int getVideoWidth() {
		return videoWidth;
	}

	/** 视频高, 默认360 */
	public int getVideoHeight() {
		return videoHeight;
	}

	/** 帧率, 默认25 */
	public int getFrameRate() {
		return frameRate;
	}

	/** 码率, 默认800000 */
	public int getBitrate() {
		return bitrate;
	}

	/** 是否硬编码, 默认true */
	public boolean isEnableHW() {
		return enableHW;
	}

	/** 关键帧间隔(秒), 默认1 */
	public int getKeyFrameTime() {
		return keyFrameTime;
	}

	/** 是否前置摄像头, 默认true */
	public boolean isFront() {
		return front;
	}

	/** 是否美颜, 默认true */
	public boolean isEnableBeautify() {
		return enableBeautify;
	}

	/** 前置是否镜像, 默认false */
	public boolean isEnableFrontMirror() {
		return enableFrontMirror;
	}

	/** 是否自动对焦, 默认false */
	public boolean isEnableAutoFocus() {
		return enableAutoFocus;
	}

	/** 自动对焦时是否允许录制, 默认false */
	public boolean isEnableAutoFocusRecording() {
		return enableAutoFocusRecording;
	}
}
