/*
 * Subclass that makes RecorderConfig's protected accessors public, each simply calling super, so
 * package code can read or replace the live audio and camera objects and copy configs.
 */
package com.rd.recorder;

import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.config.AudioConfig;
import com.rd.recorder.config.CameraSettings;

/**
 * 将RecorderConfig的受保护方法开放给本包使用.
 */
class RecorderConfigHelper extends RecorderConfig {

	@Override
	public RecorderConfig setVideoConfig(CameraSettings config) {
		return super.setVideoConfig(config);
	}

	@Override
	public CameraSettings getVideoConfig() {
		return super.getVideoConfig();
	}

	@Override
	public AudioConfig getAudioConfig() {
		return super.getAudioConfig();
	}

	@Override
	public void copyFrom(RecorderConfig config) {
		super.copyFrom(config);
	}

	/**
	 * Resizes through the live CameraSettings object, so the new size shows in this config at
	 * once.
	 */
	void applyVideoSize(int width, int height) {
		getVideoConfig().setOutputSize(width, height);
	}
}
