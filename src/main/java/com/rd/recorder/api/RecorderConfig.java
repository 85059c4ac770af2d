/*
 * Holds the audio, camera and display options for recording as a chainable, serializable set of
 * values. Every constructor runs setDefault, which creates the AudioConfig and CameraSettings
 * objects and sets the flags; the setters then change single values and return this. Video size,
 * frame rate, bitrate and key-frame time live in the CameraSettings object, not in fields here.
 * copyFrom overwrites this instance from another config and rebuilds the audio and camera objects
 * only when they differ.
 */
package com.rd.recorder.api;

import com.rd.lib.utils.CoreUtils;
import com.rd.recorder.config.AudioConfig;
import com.rd.recorder.config.CameraSettings;

import java.io.Serializable;

/** 录制配置参数 */
public class RecorderConfig implements Serializable {
	/** 使用默认配置 */
	public RecorderConfig() {
		// Same as RecorderConfig(false): the defaults are applied, with false passed on to
		// CameraSettings.setDefault.
		this(false);
	}

	/**
	 * 使用默认配置
	 * 
	 * @see #setDefault(boolean)
	 */
	public RecorderConfig(boolean beautify) {
		// setDefault runs after the field initializers and overrides most of them. It is also what
		// creates audioConfig and cameraSettings, which the video setters below use without a null
		// check.
		setDefault(beautify);
	}

	/**
	 * 音频编码配置
	 * 
	 * @param channels
	 *            音频声道数
	 * @param inRate
	 *            采集采样率 默认为:44100
	 * @param bitrate
	 *            音频编码比特率 默认65536
	 */
	public RecorderConfig setAudioEncodingParameters(int channels, int inRate, int bitrate) {
		// When audioConfig is null nothing changes, but this is still returned so chaining goes
		// on.
		if (null != audioConfig) {
			audioConfig.setNumChannels(channels);
			audioConfig.setInSamplerate(inRate);
			audioConfig.setBitrate(bitrate);
		}
		return this;
	}

	/**
	 * Get z-order on top flag.
	 * 
	 * @return flag
	 */
	public boolean getZOrderOnTop() {
		return zOrderOnTop;
	}

	/**
	 * Set to place the window of the SurfaceView on top.
	 * 
	 * @param onTop
	 *            <em>true</em> for on top
	 * @return this
	 */
	public RecorderConfig setZOrderOnTop(boolean onTop) {
		zOrderOnTop = onTop;
		return this;
	}

	/**
	 * Get z-order behind MediaOverlay flag.
	 * 
	 * @return flag
	 */
	public boolean getZOrderMediaOverlay() {
		return zOrderMediaOverlay;
	}

	/**
	 * Set to place the window of the SurfaceView direct on top the
	 * MediaOverlay. MediaOverlay is the window of the MediaPlayer.
	 * 
	 * @param mediaOverlay
	 *            <em>true</em> for on top behind MediaOverlay
	 * @return this
	 */
	public RecorderConfig setZOrderMediaOverlay(boolean mediaOverlay) {
		zOrderMediaOverlay = mediaOverlay;
		return this;
	}

	/** 是否使能自动对焦.默认禁用 */
	public RecorderConfig setEnableAutoFocus(boolean enable) {
		this.enableAutoFocus = enable;
		return this;
	}

	/** 自动对焦时是否允许录制 */
	public RecorderConfig setEnableAutoFocusRecording(boolean enableAutoFocusRecording) {
		this.enableAutoFocusRecording = enableAutoFocusRecording;
		return this;
	}

	/** 是否使能自动对焦.默认禁用 */
	public boolean isEnableAutoFocus() {
		return enableAutoFocus;
	}

	/** 自动对焦时是否允许录制 */
	public boolean isEnableAutoFocusRecording() {
		return enableAutoFocusRecording;
	}

	/**
	 * 设置视频分辨率
	 * 
	 * @param w
	 *            width
	 * @param h
	 *            height
	 */
	public RecorderConfig setVideoSize(int w, int h) {
		// Writes into whichever CameraSettings object is current, including one installed through
		// setVideoConfig.
		cameraSettings.setOutputSize(w, h);
		return this;
	}

	/**
	 * 设置视频帧率.
	 * 
	 * @see #setDefault(boolean)
	 */
	public RecorderConfig setVideoFrameRate(int v) {
		cameraSettings.setFrameRate(v);
		return this;
	}

	/**
	 * 设置视频码率
	 * 
	 * @see #setDefault(boolean)
	 */
	public RecorderConfig setVideoBitrate(int v) {
		cameraSettings.setBitrate(v);
		return this;
	}

	/** 获取美颜度 */
	public int getBeautifyLevel() {
		return beautifyLevel;
	}

	/** 设置美颜级别,默认3 */
	public RecorderConfig setBeauitifyLevel(int beautifyLevel) {
		this.beautifyLevel = beautifyLevel;
		return this;
	}

	/** 是否支持像头preview.setRecordingHint(true).默认false */
	public boolean isEnableRecordingHint() {
		return enableRecordingHint;
	}

	/** 是否支持像头preview.setRecordingHint(true).默认false */
	public RecorderConfig setEnableRecordingHint(boolean enableRecordingHint) {
		this.enableRecordingHint = enableRecordingHint;
		return this;
	}

	/**
	 * 是否使能摄像头的低质预览.默认false
	 */
	public boolean isEnableLowPreview() {
		return this.enableLowPreview;
	}

	/**
	 * 是否使能摄像头的低质预览
	 * 
	 * @param enableLowPreview
	 *            低质预览
	 */
	public RecorderConfig setEnableLowPreview(boolean enableLowPreview) {
		this.enableLowPreview = enableLowPreview;
		return this;
	}

	/** 是否使能前置摄像头 */
	public boolean isEnableFront() {
		return enableFront;
	}

	/** 是否使能前置摄像头 */
	public RecorderConfig setEnableFront(boolean isEnableFront) {
		this.enableFront = isEnableFront;
		return this;
	}

	/**
	 * 是否使能简单美颜模式.
	 */
	public boolean isEnableLowBeautify() {
		return this.enableLowBeautify;
	}

	/**
	 * 设置是否使能简单美颜模式.
	 * 
	 * @param enableLowBeautify
	 *            启用简单美颜模式
	 */
	public RecorderConfig setEnableLowBeautify(boolean enableLowBeautify) {
		this.enableLowBeautify = enableLowBeautify;
		return this;
	}

	/**
	 * 获取是否反转前置镜像
	 */
	public boolean isEnableFrontMirror() {
		return enableFrontMirror;
	}

	/** 是否反转前置镜像 */
	public RecorderConfig setEnableFrontMirror(boolean enableFrontMirror) {
		this.enableFrontMirror = enableFrontMirror;
		return this;
	}

	/** 设置默认配置 */
	public RecorderConfig setDefault(boolean beautify) {
		// A fresh AudioConfig replaces any earlier one, so a reference taken before this call no
		// longer follows this config. The AAC defaults are applied first, so the explicit 44100
		// Hz, 16-bit, 65536 bit/s mono values set next override them.
		audioConfig = new AudioConfig();
		audioConfig.setDefaultAACConfiguration();
		audioConfig.setInSamplerate(44100);
		audioConfig.setBitPerSample(16);
		audioConfig.setBitrate(65536);
		audioConfig.setNumChannels(1);
		// 缓存时间
		bufferTime = 3000;
		// 前置,一般美颜级别
		enableFront = true;
		beautifyLevel = 3;

		// cameraSettings
		cameraSettings = new CameraSettings();
		// beautify goes only to CameraSettings.setDefault and is not stored in enableBeautify,
		// which is set to true below either way.
		cameraSettings.setDefault(beautify);
		// 硬编码
		enableHW = CoreUtils.hasJELLY_BEAN_MR2();
		// 使能美颜
		enableBeautify = true;
		// 禁用简单美颜
		enableLowBeautify = false;
		// 前置
		enableFront = true;
		// 禁用低质预览
		enableLowPreview = false;
		// 禁用RecordingHint
		enableRecordingHint = false;
		// 禁用自动对焦
		enableAutoFocus = false;
		// 自动对焦时是否影响录制
		enableAutoFocusRecording = false;
		// 窗口顶部
		zOrderOnTop = true;
		// 位于MediaOverlay之上
		zOrderMediaOverlay = true;
		// 视频防抖
		toggleVideoStabilization = true;

		// Fields not assigned above, namely enableFrontMirror, exposureCompensation and
		// sourceRtspUrl, keep their current values. Hardware encoding follows
		// CoreUtils.hasJELLY_BEAN_MR2() rather than the field's initial true.
		return this;
	}

	/**
	 * Returns the live object, not a copy; package code reaches it through RecorderConfigHelper.
	 */
	protected AudioConfig getAudioConfig() {
		return audioConfig;
	}

	protected CameraSettings getVideoConfig() {
		return cameraSettings;
	}

	/**
	 * Stores the reference as given, with no copy and no null check, and the later video setters
	 * write into that object.
	 */
	protected RecorderConfig setVideoConfig(CameraSettings videoConfig) {
		this.cameraSettings = videoConfig;
		return this;
	}

	/** 是否开启硬编码(支持API18+自行选择). */
	public boolean isEnableHW() {
		return enableHW;
	}

	/** 是否开启硬编码(支持API18+自行选择). */
	public RecorderConfig setEnableHW(boolean isEnableHW) {
		this.enableHW = isEnableHW;
		return this;
	}

	/**
	 * 获取缓存时间
	 * 
	 * @return 缓存时间.
	 */
	public int getBufferTime() {
		return bufferTime;
	}

	/**
	 * 设置缓存时间, 仅大于0时生效.
	 * 
	 * @param value
	 *            默认3秒
	 */
	public void setBufferTime(int value) {
		// Zero and negative values are ignored, so setBufferTime(0) keeps 3000. copyFrom goes
		// through here, so a source with a non-positive buffer time leaves this one unchanged.
		if (value > 0)
			bufferTime = value;
	}

	/** 资源流地址 */
	public String getSourceRTSPUrl() {
		// A null URL comes back as an empty string, so callers never get null.
		return sourceRtspUrl == null ? "" : sourceRtspUrl;
	}

	/** 使能美颜 */
	public boolean isEnableBeautify() {
		return enableBeautify;
	}

	/** 使能美颜 */
	public RecorderConfig setEnableBeautify(boolean enableBeautify) {
		this.enableBeautify = enableBeautify;
		return this;
	}

	/** 获取关键帧时间 */
	public int getKeyFrameTime() {
		// Read from the camera object, so it follows setVideoConfig and the camera copy made in
		// copyFrom.
		return cameraSettings.getKeyFrameTime();
	}

	/** 设置关键I帧时间 */
	public RecorderConfig setKeyFrameTime(int tIFrame) {
		cameraSettings.setKeyFrameTime(tIFrame);
		return this;
	}

	/**
	 * config must be non-null, because its fields are read directly. The audio and camera objects
	 * are rebuilt only when the source has one that differs from ours, and they are rebuilt rather
	 * than taken over from the source. The other flags are copied unconditionally, except buffer
	 * time, which setBufferTime accepts only when positive.
	 */
	protected void copyFrom(RecorderConfig config) {
		// audio
		if (config.audioConfig != null && !config.audioConfig.equals(audioConfig)) {
			// Built from the source's configuration instead of sharing the source's object.
			this.audioConfig = new AudioConfig(config.audioConfig.getConfiguration());
		}
		// video
		if (config.cameraSettings != null && !config.cameraSettings.isSameAs(cameraSettings)) {
			// The camera settings are copied into a new CameraSettings by a serialize round trip,
			// not by sharing the reference.
			this.cameraSettings = new CameraSettings(config.cameraSettings.serialize());
		}
		// other
		this.enableHW = config.isEnableHW();
		setBufferTime(config.bufferTime);
		setEnableBeautify(config.isEnableBeautify());
		setBeauitifyLevel(config.beautifyLevel);
		setEnableLowBeautify(config.isEnableLowBeautify());
		setEnableFront(config.isEnableFront());
		setEnableFrontMirror(config.enableFrontMirror);
		setEnableLowPreview(config.enableLowPreview);
		setEnableLowBeautify(config.enableLowBeautify);
		setEnableRecordingHint(config.enableRecordingHint);
		setEnableAutoFocus(config.enableAutoFocus);
		setEnableAutoFocusRecording(config.enableAutoFocusRecording);
		// zorder
		setZOrderOnTop(config.zOrderOnTop);
		setZOrderMediaOverlay(config.zOrderMediaOverlay);
		// video stabilization
		setToggleVideoStabilization(config.toggleVideoStabilization);
		// ev
		setExposureCompensation(config.exposureCompensation);

	}

	/**
	 * setDefault overwrites these initial values in every constructor. For example,
	 * toggleVideoStabilization starts false but ends true, and enableHW ends as the platform check
	 * reports.
	 */
	private boolean enableBeautify = true;
	private boolean enableLowBeautify = false;
	private boolean enableLowPreview = false;
	private boolean enableRecordingHint = false;
	private boolean enableAutoFocus = false;
	private boolean enableAutoFocusRecording = false;
	private boolean enableFrontMirror = false;
	private boolean enableFront = true;
	private boolean enableHW = true;
	private AudioConfig audioConfig;
	private CameraSettings cameraSettings;
	/**
	 * Milliseconds: the default 3000 matches the documented three seconds.
	 */
	private int bufferTime = 3000;
	private int beautifyLevel = 3;
	private String sourceRtspUrl;
	private boolean zOrderOnTop = true;
	private boolean zOrderMediaOverlay = true;
	private boolean toggleVideoStabilization;
	private int exposureCompensation = 0;

	/** 获取曝光度 */
	public int getExposureCompensation() {
		return exposureCompensation;
	}

	/** 设置曝光度最小值到最大值之间. */
	public RecorderConfig setExposureCompensation(int value) {
		// Stored as given, with no check against the camera's minimum or maximum here.
		this.exposureCompensation = value;
		return this;
	}

	/** 是否启用视频防抖(某些手机或者模拟器可能不支持) */
	public boolean isToggleVideoStabilization() {
		return toggleVideoStabilization;
	}

	/**
	 * 设置是否启用视频防抖(某些手机或者模拟器可能不支持).默认开启
	 * 
	 * @param value
	 *            启用防抖操作
	 */
	public RecorderConfig setToggleVideoStabilization(boolean value) {
		// setDefault turns this on, so a new config has stabilization enabled until this is called
		// with false.
		this.toggleVideoStabilization = value;
		return this;
	}
}
