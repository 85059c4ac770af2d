package com.rd.recorder;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import com.rd.recorder.api.IRecorderSourceCustom;
import com.rd.recorder.config.CameraSettings;

/**
 * 自定义采集源：应用自己提供画面和声音，通过纹理模式的 Recorder 录制
 */
class CustomSourceRecorder implements IRecorderSourceCustom {
	private Recorder recorder;

	CustomSourceRecorder(Context context) {
		// One Recorder serves this object for its whole life; each startRecord configures it
		// again.
		recorder = new Recorder(context, 0, null);
	}

	/** 开始录制 */
	void startRecord(int type, String path, String musicPath, double speed) throws RecorderStateException {
		// The type must be set before configure() and startRecord().
		recorder.setRecordType(type);
		recorder.configure(path, musicPath, speed);
		recorder.startRecord();
	}

	/** 停止录制 */
	boolean stopRecord() {
		return recorder.requestStop(true);
	}

	/** 是否录制中 */
	boolean isRecording() {
		return recorder.isReady();
	}

	@Override
	public boolean initialize(GLSurfaceView gl, int outputWidth, int outputHeight) {
		recorder.setColorSpace(-1);
		CameraSettings videoConfig = RecorderManager.getInstance().getConfig().getVideoConfig();
		// Preview and output are both the app's output size, so no scaling takes place. Only frame
		// rate, bitrate and key-frame time come from the shared video config, not its size.
		CameraSettings settings = new CameraSettings();
		settings.setPreviewSize(outputWidth, outputHeight);
		settings.setOutputSize(outputWidth, outputHeight);
		settings.setFrameRate(videoConfig.getFrameRate());
		settings.setBitrate(videoConfig.getBitrate());
		settings.setKeyFrameTime(videoConfig.getKeyFrameTime());
		recorder.setCameraSettings(settings);
		recorder.setAudioConfig(RecorderManager.getInstance().getConfig().getAudioConfig());
		return true;
	}

	/** 需在应用的 GL 线程调用，共享当前的 EGL 上下文 */
	@Override
	public boolean videoEncodeAndTransmitBegin() {
		// On a thread with no current context, eglGetCurrentContext returns EGL_NO_CONTEXT.
		return recorder.initTransmitContext(EGL14.eglGetCurrentContext());
	}

	@Override
	public boolean videoEncodeAndTransmitEnd() {
		// Any result of 0 or more counts as success.
		return recorder.uninitializeTransmit() >= 0;
	}

	@Override
	public boolean audioEncodeAndTransmit(byte[] data) {
		return recorder.encodeAudioBytes(data) >= 0;
	}

	@Override
	public boolean audioMixEncodeAndTransmit(int encodeIndex, byte[] data, float vol, int pts, int duration) {
		return recorder.encodeAudioBytes(encodeIndex, data, vol, pts, duration) >= 0;
	}

	/** 释放录制资源 */
	@Override
	public void recycle() {
		recorder.release();
	}
}
