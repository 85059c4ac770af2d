package com.rd.recorder.api;

import android.content.Context;
import android.view.SurfaceView;

import com.rd.recorder.ICameraZoomHandler;

import java.util.List;

/**
 * 相机预览接口
 *
 */
public interface ICameraPreviewer {
	/**
	 * 初始化
	 */
	void initialize(Context context, PreviewerConfig config, ICameraPreviewerCallback callback, SurfaceView surface);

	/** 开始预览 */
	void startPreview();

	/** 停止预览 */
	void stopPreview();

	/** 销毁资源 */
	void onDestroy();

	/** 切换正反摄像头 */
	boolean switchCamera();

	/** 自动变焦 */
	void cameraAutoFocus();

	/** 使能美颜 */
	ICameraPreviewer enableBeautify(boolean isBeautify);

	/** 是否开启美颜 */
	boolean isBeautifyEnabled();

	/** 设置美颜级别.美颜开启后才有效. Set beauty level.Beauty must be enabled. */
	ICameraPreviewer setBeautifyLevel(int level);

	/** 设置自动变焦回调 */
	ICameraPreviewer setCameraZoomHandler(ICameraZoomHandler zoomHandler);

	/** 正反像头<br/>
	 * @return true正面,false反面*/
	boolean isFacingFront();

	/** 是否打开闪光灯 */
	boolean getFlashMode();

	/** 设置闪光灯模式 */
	boolean setFlashMode(boolean isOn);

	/** 获取支持的所有特效. */
	List<String> getSupportedColorEffects();

	/** 设置颜色特效. */
	ICameraPreviewer setColorEffect(String specialEffect);

	/**
	 * 设置颜色特效
	 * 
	 * @param toEffect
	 *            与fromEffect混合的特效
	 */
	ICameraPreviewer setColorEffect(String fromEffect, String toEffect, double alpha);

	/** 获取曝光补偿的最小值 */
	int getMinExposureCompensation();

	/** 获取曝光补偿的最大值 */
	int getMaxExposureCompensation();

	/** 设置曝光补偿 */
	boolean setExposureCompensation(int value);

	/** 获取当前的曝光度, 最大值与最小值之间 */
	int getExposureCompensation();

	/** 视频数据回调 */
	ICameraPreviewer setPreviewCallBack(IRecorderPreivewCallBack callBack);

	/** 视频预览Surface回调 */
	ICameraPreviewer setTextureCallBack(IRecorderTextureCallBack callBack);

	/**
	 * 接口回调
	 * 
	 *
	 */
	public interface ICameraPreviewerCallback {
		/**
		 * ICameraPreviewer已经构建
		 * 
		 * @param cameraPreviewer
		 *            相机实现者
		 */
		void onPrepared(ICameraPreviewer cameraPreviewer, int code, String cause);

		/**
		 * 预览是否成功或者异常
		 * 
		 * @param cameraPreviewer
		 *            相机实现者
		 * @param cause
		 *            异常阶段(可为null)
		 */
		void onCamera(ICameraPreviewer cameraPreviewer, int code, String cause);

		/**
		 * 预览数据, 注意在回调方法内处理不能太耗时, 尽量在异步线程内处理并且只能只读或者复制一份.
		 * 
		 * @param cameraPreviewer
		 *            相机实现者
		 */
		void onPreviewFrame(ICameraPreviewer cameraPreviewer, int format, byte[] data, int w, int h);
	}

	/** 相机采集配置参数 */
	public static class PreviewerConfig {
		/**
		 * Only the output size is required here; front camera and autofocus stay false until their
		 * setters are called.
		 */
		public PreviewerConfig(int w, int h) {
			outputWidth = w;
			outputHeight = h;
		}

		/** 是否使能前置摄像头.默认false */
		public PreviewerConfig setEnableFront(boolean enableFront) {
			// Setters return this so calls can be chained, for example new PreviewerConfig(w,
			// h).setEnableFront(true).
			this.isEnableFront = enableFront;
			return this;
		}

		/** 是否使能自动对焦,默认关闭状态 */
		public PreviewerConfig setEnableAutoFocus(boolean enableAutoFocus) {
			this.enableAutoFocus = enableAutoFocus;
			return this;
		}

		/** 输出的视频尺寸 */
		public int outputWidth, outputHeight;
		/** 指定使用前置摄像头 */
		public boolean isEnableFront;
		/** 是否使能自动对焦.默认禁用 */
		public boolean enableAutoFocus;
	}
}
