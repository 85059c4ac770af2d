/*
 * Holds four audio encoding values and converts them to and from an int array in a fixed order.
 * Equality and hash code compare that array, so two configs with the same four values are equal
 * and hash alike.
 */
package com.rd.recorder.config;

import java.io.Serializable;
import java.util.Arrays;

/** 音频编码参数 */
public class AudioConfig implements Serializable {
	private int numChannels;
	private int inSamplerate;
	private int bitPerSample;
	private int bitrate;

	/** 创建全为0的参数 */
	public AudioConfig() {
	}

	/** 从 {@link #getConfiguration()} 的结果恢复参数 */
	public AudioConfig(int[] params) {
		// Expects at least four elements in getConfiguration order. A shorter array throws
		// ArrayIndexOutOfBoundsException, and extra elements are ignored.
		numChannels = params[0];
		inSamplerate = params[1];
		bitPerSample = params[2];
		bitrate = params[3];
	}

	/** {numChannels, inSamplerate, bitPerSample, bitrate}: the native encoder reads this order */
	public int[] getConfiguration() {
		// Builds a new array on each call, so changing the result does not change this config.
		return new int[] { numChannels, inSamplerate, bitPerSample, bitrate };
	}

	/** AAC默认参数: 单声道, 44100Hz, 16位, 65536bps */
	public void setDefaultAACConfiguration() {
		numChannels = 1;
		inSamplerate = 44100;
		bitPerSample = 16;
		bitrate = 65536;
	}

	/** 声道数 */
	public int getNumChannels() {
		return numChannels;
	}

	/** 设置声道数 */
	public void setNumChannels(int numChannels) {
		this.numChannels = numChannels;
	}

	/** 采集采样率 */
	public int getInSamplerate() {
		return inSamplerate;
	}

	/** 设置采集采样率 */
	public void setInSamplerate(int inSamplerate) {
		this.inSamplerate = inSamplerate;
	}

	/** 采样位数 */
	public int getBitPerSample() {
		return bitPerSample;
	}

	/** 设置采样位数 */
	public void setBitPerSample(int bitPerSample) {
		this.bitPerSample = bitPerSample;
	}

	/** 编码码率(bps) */
	public int getBitrate() {
		return bitrate;
	}

	/** 设置编码码率(bps) */
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	/** 参数数组相同即相等 */
	@Override
	public boolean equals(Object obj) {
		// Also rejects null, because null is never an instance.
		if (!(obj instanceof AudioConfig)) {
			return false;
		}
		return Arrays.equals(getConfiguration(), ((AudioConfig) obj).getConfiguration());
	}

	/** 与 {@link #equals(Object)} 一致的哈希值 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(getConfiguration());
	}
}
