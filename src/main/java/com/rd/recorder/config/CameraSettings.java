/*
 * Holds capture and encoding settings: preview and output sizes, frame rate, bitrate, key frame
 * interval, crop offsets and camera facing. serialize and the int[] constructor round-trip all ten
 * values in one fixed order, and isSameAs compares the same ten fields. configure sets the preview
 * size and derives offsets that center a crop of the output's aspect ratio inside it, so the
 * output size must already be set for a crop to be computed.
 */
package com.rd.recorder.config;

import java.io.Serializable;

/** 视频采集及编码参数 */
public class CameraSettings implements Serializable {
	private int previewWidth;
	private int previewHeight;
	private int outputWidth;
	private int outputHeight;
	private int frameRate;
	private int bitrate;
	private int keyFrameTime;
	private int offsetX;
	private int offsetY;
	private boolean facingFront;

	/** 创建全为0的参数 */
	public CameraSettings() {
	}

	/** 从 {@link #serialize()} 的结果恢复参数 */
	public CameraSettings(int[] params) {
		// Needs at least ten elements. Any nonzero tenth value means front-facing.
		previewWidth = params[0];
		previewHeight = params[1];
		outputWidth = params[2];
		outputHeight = params[3];
		frameRate = params[4];
		bitrate = params[5];
		keyFrameTime = params[6];
		offsetX = params[7];
		offsetY = params[8];
		facingFront = params[9] != 0;
	}

	/** {previewW, previewH, outputW, outputH, frameRate, bitrate, keyFrameTime, offsetX, offsetY, front 1/0}: the native encoder reads this order */
	public int[] serialize() {
		return new int[] { previewWidth, previewHeight, outputWidth, outputHeight, frameRate, bitrate,
				keyFrameTime, offsetX, offsetY, facingFront ? 1 : 0 };
	}

	/** 比较全部参数是否相同, other为null时返回false */
	public boolean isSameAs(CameraSettings other) {
		if (null == other) {
			return false;
		}
		return previewWidth == other.previewWidth && previewHeight == other.previewHeight
				&& outputWidth == other.outputWidth && outputHeight == other.outputHeight
				&& frameRate == other.frameRate && bitrate == other.bitrate
				&& keyFrameTime == other.keyFrameTime && offsetX == other.offsetX
				&& offsetY == other.offsetY && facingFront == other.facingFront;
	}

	/** Defaults: preview 1280x720, output 640x360, 25 fps, 800000 bps, key frame every 1 s, back camera; the sizes do not depend on beautify */
	public void setDefault(boolean beautify) {
		previewWidth = 1280;
		previewHeight = 720;
		outputWidth = 640;
		outputHeight = 360;
		frameRate = 25;
		bitrate = 800000;
		keyFrameTime = 1;
		offsetX = 0;
		offsetY = 0;
		facingFront = false;
	}

	/** 设置预览尺寸, 并按输出宽高比计算居中裁剪的偏移(centered为false或未设输出尺寸时为0) */
	public void configure(int width, int height, boolean centered) {
		previewWidth = width;
		previewHeight = height;
		// Offsets are cleared first, so a call with centered false also drops an earlier crop.
		offsetX = 0;
		offsetY = 0;
		if (!centered || outputWidth <= 0 || outputHeight <= 0) {
			return;
		}
		int outW = outputWidth;
		int outH = outputHeight;
		// Turn the output to the preview's orientation before comparing aspect ratios.
		if ((width > height && outW < outH) || (width < height && outW > outH)) {
			outW = outputHeight;
			outH = outputWidth;
		}
		// Compares aspect ratios by cross-multiplying in long, with no division. Example: 1280x720
		// preview with 640x480 output gives 614400 > 460800, so the crop width is 720*640/480 =
		// 960 and offsetX is (1280-960)/2 = 160. With 1280x960 and 640x360, 460800 < 614400, so
		// the crop height is 1280*360/640 = 720 and offsetY is 120.
		if ((long) width * outH > (long) height * outW) {
			int cropWidth = (int) ((long) height * outW / outH);
			offsetX = (width - cropWidth) / 2;
		} else {
			int cropHeight = (int) ((long) width * outH / outW);
			offsetY = (height - cropHeight) / 2;
		}
	}

	/** 设置预览尺寸 */
	public void setPreviewSize(int width, int height) {
		// Unlike configure, this leaves the crop offsets as they were.
		previewWidth = width;
		previewHeight = height;
	}

	/** 预览宽 */
	public int getPreviewWidth() {
		return previewWidth;
	}

	/** 预览高 */
	public int getPreviewHeight() {
		return previewHeight;
	}

	/** 设置编码输出尺寸 */
	public void setOutputSize(int width, int height) {
		// Offsets are not recomputed; call configure afterwards to get a new centered crop.
		outputWidth = width;
		outputHeight = height;
	}

	/** 输出宽 */
	public int getOutputWidth() {
		return outputWidth;
	}

	/** 输出高 */
	public int getOutputHeight() {
		return outputHeight;
	}

	/** 是否前置摄像头 */
	public boolean isFacingFront() {
		return facingFront;
	}

	/** 设置是否前置摄像头 */
	public void setFacingFront(boolean facingFront) {
		this.facingFront = facingFront;
	}

	/** 帧率 */
	public int getFrameRate() {
		return frameRate;
	}

	/** 设置帧率 */
	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	/** 码率(bps) */
	public int getBitrate() {
		return bitrate;
	}

	/** 设置码率(bps) */
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	/** 关键帧间隔(秒) */
	public int getKeyFrameTime() {
		return keyFrameTime;
	}

	/** 设置关键帧间隔(秒) */
	public void setKeyFrameTime(int keyFrameTime) {
		this.keyFrameTime = keyFrameTime;
	}

	/** 裁剪横向偏移 */
	public int getOffsetX() {
		return offsetX;
	}

	/** 裁剪纵向偏移 */
	public int getOffsetY() {
		return offsetY;
	}
}
