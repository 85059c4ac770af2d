/*
 * Static entry point for the recorder. Every method forwards to the RecorderManager singleton and
 * keeps no state of its own, so all calls act on one shared recorder. The expected order is
 * initialize, optionally setEncoderConfig, then onPrepare, then startRecord once
 * IRecorderCallBack.onPrepared has fired, later stopRecord and finally onDestory. Only a few
 * methods check input before forwarding: the string-to-ID parsing in setColorEffect, the music
 * path and volume checks in startRecord, the null filter in setAudioFilter and the level range in
 * setAudioNsLevel. Other results are the manager's, passed back unchanged.
 */
package com.rd.recorder.api;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.rd.recorder.ICameraZoomHandler;
import com.rd.recorder.OSDBuilder;
import com.rd.recorder.RecorderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 录制主类. 使用完毕后调用{@link RecorderCore#onDestory()}来释放资源. 录制前调用
 * <b>{@link RecorderCore#onPrepare(RelativeLayout, IRecorderCallBack)}</b>完成录制所需资源的申请和处理,
 * 完成后会回调{@link IRecorderCallBack#onPrepared(int, String)}方法, 之后可调用
 * {@link #startRecord(String)}开始录制.
 */
public final class RecorderCore {
	/** 基本滤镜,普通效果. Drawing origin camera image */
	public final static int BASE_FILTER_ID_NORMAL = 0;
	/** 基本滤镜,灰色效果 */
	public final static int BASE_FILTER_ID_GRAY = 1;
	/** 基本滤镜,复古效果. */
	public final static int BASE_FILTER_ID_SEPIA = 2;
	/** 基本滤镜,冷色效果 */
	public final static int BASE_FILTER_ID_COLD = 3;
	/** 基本滤镜,暖色效果 */
	public final static int BASE_FILTER_ID_WARM = 4;
	/** 自定义本地Acv滤镜操作ID起始ID */
	public final static int CUSTOM_ACV_FILTER_ID_START = 111;
	/** 打开美颜 */
	public final static int BASE_FILTER_ID_BEAUTIFY = 65538;
	/** 录制视频来源类型 */
	public final static int RECORDER_SOURCE_TYPE_CAMERA = 0;
	/** 录制视频来源类型 */
	public final static int RECORDER_SOURCE_TYPE_CUSTOM = 2;

	/**
	 * 初始化录制框架.
	 * 
	 * @param context
	 *            gets the shared of context. contextWrapper.
	 */
	public static boolean initialize(final Context context, String src, String index92Md5, String index91Md5) {
		// Forwards the three strings unchanged; the boolean result is whatever
		// RecorderManager.initilize returns.
		return RecorderManager.getInstance().initilize(context, src, index92Md5, index91Md5);
	}

	/** 是否输出调试信息 */
	public static void setDebugable(boolean isLog) {
		RecorderManager.getInstance().setDebugable(isLog);
	}

	/**
	 * 设置编码配置, 默认配置:
	 * <ul>
	 * <li>采样率<strong>44.1</strong>k，音频声道1，码率64k</li>
	 * <li>默认3秒缓存</li>
	 * </ul>
	 * 
	 * @param options
	 *            注意: {@link #onPrepare(RelativeLayout, IRecorderCallBack)} 调用前有效.
	 */
	public static void setEncoderConfig(RecorderConfig options) {
		// Hands over the config object itself, not a copy.
		RecorderManager.getInstance().setEncoderConfig(options);
	}

	/**
	 * 录制准备
	 * 
	 * @param container
	 *            预览画面容器
	 * @param callBack
	 *            录制逻辑回调接口
	 */
	public static void onPrepare(final RelativeLayout container, final IRecorderCallBack callBack) {
		RecorderManager.getInstance().onPrepare(container, callBack);
	}

	/**
	 * 释放画布View所占用的资源
	 */
	public static void recycleCameraView() {
		RecorderManager.getInstance().recycleCameraView();
	}

	/** 切换前后摄像头 */
	public static boolean switchCamera() {
		return RecorderManager.getInstance().switchCamera();
	}

	/** 请求相机做自动对焦 */
	public static void cameraAutoFocus() {
		RecorderManager.getInstance().cameraAutoFocus();
	}

	/**
	 * 使能美颜磨皮.
	 */
	public static void enableBeautify(boolean enable) {
		RecorderManager.getInstance().enableBeautify(enable);
	}

	/** 是否开启美颜 */
	public static boolean isBeautifyEnabled() {
		return RecorderManager.getInstance().isBeautifyEnabled();
	}

	/** 是否支持使能美颜 */
	public static boolean isSupportBeautify() {
		return RecorderManager.getInstance().isSupportBeautify();
	}

	/** 设置Camera自动Zoom回调 */
	public static void setCameraZoomHandler(ICameraZoomHandler cameraZoomListener) {
		RecorderManager.getInstance().setCameraZoomHandler(cameraZoomListener);
	}

	/** 正反像头<br/>
	 * @return true正面,false反面*/
	public static boolean isFaceFront() {
		return RecorderManager.getInstance().isFaceFront();
	}

	/** 是否打开闪光灯 */
	public static boolean getFlashMode() {
		return RecorderManager.getInstance().getFlashMode();
	}

	/**
	 * 设置闪光灯模式
	 */
	public static boolean setFlashMode(boolean isOn) {
		return RecorderManager.getInstance().setFlashMode(isOn);
	}

	/** 获取所支持的颜色特效效果. */
	public static List<String> getSupportedColorEffects() {
		return RecorderManager.getInstance().getSupportedColorEffects();
	}

	/**
	 * 设置颜色特效.<br/>
	 * 注意:必须在getSupportedColorEffects列表中获取.
	 */
	public static void setColorEffect(String specialEffect) {
		// This form forwards the name as a String, unlike the three-argument form, which first
		// turns both effects into integer IDs.
		RecorderManager.getInstance().setColorEffect(specialEffect);
	}

	/**
	 * 设置颜色特效.
	 * <ul>
	 * <li>{@link #BASE_FILTER_ID_BEAUTIFY}</li>
	 * <li>{@link #BASE_FILTER_ID_NORMAL}</li>
	 * <li>{@link #BASE_FILTER_ID_GRAY}</li>
	 * <li>{@link #BASE_FILTER_ID_SEPIA}</li>
	 * <li>{@link #BASE_FILTER_ID_COLD}</li>
	 * <li>{@link #BASE_FILTER_ID_WARM}</li>
	 * </ul>
	 * 无法解析为数字的参数按0处理.
	 */
	public static void setColorEffect(String fromEffect, String toEffect, double alpha) {
		// Unparseable or null text falls back to 0, so "abc" picks the normal filter on either
		// side of the mix.
		int fromFilterId = 0;
		try {
			fromFilterId = Integer.parseInt(fromEffect);
		} catch (Exception e) {
		}
		int toFilterId = 0;
		try {
			toFilterId = Integer.parseInt(toEffect);
		} catch (Exception e) {
		}
		// alpha is forwarded with no range check. For example, fromEffect "2" and toEffect "x" mix
		// BASE_FILTER_ID_SEPIA with 0 at the given alpha.
		RecorderManager.getInstance().setColorEffect(fromFilterId, toFilterId, alpha);
	}

	/**
	 * 注册本地颜色特效
	 * 
	 * @param path
	 *            特效文件路径
	 */
	public static String registerColorEffect(Context context, String path) {
		return RecorderManager.getInstance().registerColorEffect(context, path);
	}

	/**
	 * 取消注册ColorId
	 * 
	 * @param identifier
	 *            标识
	 */
	public static boolean unregisterColorEffect(String identifier) {
		return RecorderManager.getInstance().unregisterColorEffect(identifier);
	}

	/** 取消所有注册ColorId */
	public static boolean unregisterAllColorEffect() {
		return RecorderManager.getInstance().unregisterAllColorEffect();
	}

	/**
	 * 静音.
	 */
	public static void setMute(boolean isMute) {
		RecorderManager.getInstance().setMute(isMute);
	}

	/** 是否静音 */
	public static boolean isMute() {
		return RecorderManager.getInstance().isMute();
	}

	/** 是否正在录制 */
	public static boolean isRecording() {
		return RecorderManager.getInstance().isRecording();
	}

	/** 是否正在准备录制 */
	public static boolean isPreparing() {
		return RecorderManager.getInstance().isPreparing();
	}

	/** 是否处于暂停状态 */
	public static boolean isPausing() {
		return RecorderManager.getInstance().isPausing();
	}

	/**
	 * An empty music path with volume 1.0 passes both checks in the three-argument overload, so
	 * this form always returns true.
	 */
	public static boolean startRecord(String videoPath) {
		return startRecord(videoPath, "", 1.0);
	}

	/**
	 * 开始录制.<br/>
	 * 调用{@link #onPrepare(RelativeLayout, IRecorderCallBack)}后,<strong>且完成录制准备{@link
	 * IRecorderCallBack#onPrepared(int, String)}.</strong>
	 * 
	 * @param videoPath
	 *            视频路径
	 * @param musicPath
	 *            配乐文件路径(mp4或m4a)
	 * @param vol
	 *            不为1.0时需要配乐文件路径
	 * @return false:参数无效<br/>
	 */
	public static boolean startRecord(String videoPath, String musicPath, double vol) {
		// The volume only applies to a music track. Any vol other than exactly 1.0 with a null or
		// empty path is rejected: ("v.mp4", "", 0.5) returns false, while ("v.mp4", "", 1.0) goes
		// on.
		if (TextUtils.isEmpty(musicPath) && vol != 1.0) {
			Log.e("RecorderCore", "Audio path is empty.");
			return false;
		}
		if (!TextUtils.isEmpty(musicPath)) {
			// Only the end of the string is checked, case-sensitively and without the dot. So
			// "a.m4a" and "a.mp4" pass, while "a.M4A" and "a.mp3" return false.
			if (!musicPath.endsWith("mp4") && !musicPath.endsWith("m4a")) {
				Log.e("RecorderCore", "Audio format not support.");
				return false;
			}
		}
		// Both middle arguments are passed as null. Once the checks pass this returns true
		// whatever the manager does, so true means only that the arguments were accepted.
		RecorderManager.getInstance().startRecord(videoPath, null, null, musicPath, vol);
		return true;
	}

	/** 停止录制 */
	public static void stopRecord() {
		RecorderManager.getInstance().stopRecord();
	}

	/**
	 * 暂停录制
	 */
	public static int onPauseRecord() {
		return RecorderManager.getInstance().onPauseLocal();
	}

	/**
	 * Counterpart to onPauseRecord; the int result is RecorderManager.onContinueLocal's, passed
	 * back unchanged.
	 */
	public static int onContinueRecord() {
		return RecorderManager.getInstance().onContinueLocal();
	}

	/** 取消注册监听 */
	public static void unRegisterReceiver() {
		RecorderManager.getInstance().unRegisterReceiver();
	}

	/**
	 * The context is ignored; this does the same as onDestory.
	 */
	@Deprecated
	public static void onExit(Context context) {
		RecorderManager.getInstance().onDestroy();
	}

	/**
	 * 退出、销毁，录制完成时调用
	 */
	public static void onDestory() {
		RecorderManager.getInstance().onDestroy();
	}

	/** 禁用oritentation */
	public static void UnnableOrientation() {
		// Always passes false; this class has no call that passes true.
		RecorderManager.getInstance().enableOrientation(false);
	}

	/**
	 * 切换方向
	 */
	public static void setOrientation(int ori) {
		RecorderManager.getInstance().setOrientation(ori);
	}

	/** 录制时的预览回调. 注意:主要耗时操作请在线程处理 */
	public static void setPreviewCallBack(IRecorderPreivewCallBack iPreviewCallBack) {
		RecorderManager.getInstance().setPreviewCallBack(iPreviewCallBack);
	}

	/** 视频特效回调(每帧回调), 注意:主要耗时操作请在线程处理 */
	public static void setTextureCallBack(IRecorderTextureCallBack textureCallBack) {
		RecorderManager.getInstance().setTextureCallBack(textureCallBack);
	}

	/** 是否使用FaceUnity */
	public static void enableFaceU(boolean enable) {
		RecorderManager.getInstance().enableFaceUnity(enable);
	}

	/** 是否支持FaceUnity */
	public static boolean isSupportFaceU() {
		return RecorderManager.getInstance().isSupportFaceUnity();
	}

	/**
	 * 截屏图片.
	 * 
	 * @param isLandscape
	 *            是否横屏
	 * @param filePath
	 *            保存路径
	 * @param widthJpegOut
	 *            jpeg宽
	 * @param heightJpegOut
	 *            jpeg高
	 */
	public static void screenshot(boolean isLandscape, String filePath, int widthJpegOut, int heightJpegOut,
			int quality) {
		RecorderManager.getInstance().screenshot(isLandscape, filePath, widthJpegOut, heightJpegOut, quality);
	}

	/** 注册Osd构建实例化 */
	public static void registerOSDBuilder(Class<?> cls) {
		// Takes a class rather than an instance; what is done with it is left to RecorderManager.
		RecorderManager.getInstance().registerOSDBuilder(cls);
	}

	/**
	 * 增加水印(OSD),需要实例化OSDBuilder<br/>
	 * 请使用{@link #isRegistedOsd()}判断是否注册了OSD
	 */
	public static void registerOSD(OSDBuilder builder) {
		RecorderManager.getInstance().registerOSD(builder);
	}

	/**
	 * 当前OSD是否生效
	 */
	public static boolean isOsded() {
		return RecorderManager.getInstance().isOsded();
	}

	/**
	 * 是否已经注册了OSD
	 */
	public static boolean isRegistedOsd() {
		return RecorderManager.getInstance().isRegistedOsd();
	}

	/** 加密视频文件 */
	public static int apiRDVideoEncypt(String srcVideoPath) {
		return RecorderManager.getInstance().apiRDVideoEncypt(srcVideoPath);
	}

	/** 判断是否为加密视频文件 */
	public static int apiIsRDEncyptVideo(String videoPath) {
		return RecorderManager.getInstance().apiIsRDEncyptVideo(videoPath);
	}

	/**
	 * 启用合成声音
	 * 
	 * @param isMixAudio
	 *            是否混音
	 */
	public static void enableMixAudio(boolean isMixAudio) {
		RecorderManager.getInstance().enableMixAudio(isMixAudio);
	}

	/** 当前合成声音状态 */
	public static boolean isEnableMixAudio() {
		return RecorderManager.getInstance().isEnableMixAudio();
	}

	/**
	 * 设置混合因子
	 */
	public static void setMixFactor(int volume) {
		RecorderManager.getInstance().setMixFactor(volume);
	}

	/** 获取混合因子 */
	public static int getMixFactor() {
		return RecorderManager.getInstance().getMixFactor();
	}

	/**
	 * 设置相机目标区域
	 */
	public static void setCameraTarget(RectF target) {
		RecorderManager.getInstance().setCameraTarget(target);
	}

	/**
	 * 设置相机目标偏移量
	 */
	public static void setCameraTargetOff(float offset) {
		RecorderManager.getInstance().setCameraTargetOffset(offset);
	}

	/** 获取曝光补偿的最小值 */
	public static int getMinExposureCompensation() {
		return RecorderManager.getInstance().getMinExposureCompensation();
	}

	/** 获取曝光补偿的最大值 */
	public static int getMaxExposureCompensation() {
		return RecorderManager.getInstance().getMaxExposureCompensation();
	}

	/** 设置曝光补偿 */
	public static boolean setExposureCompensation(int value) {
		// No check against the minimum or maximum is made here; the boolean comes from the
		// manager.
		return RecorderManager.getInstance().setExposureCompensation(value);
	}

	/** 获取当前的曝光度, 最大值与最小值之间 */
	public static int getExposureCompensation() {
		return RecorderManager.getInstance().getExposureCompensation();
	}

	/**
	 * 设置展示区域列表
	 */
	public static boolean setShowList(ArrayList<RectF> list) {
		return RecorderManager.getInstance().setShowList(list);
	}

	/**
	 * 是否采用混合编码
	 * 
	 * @param enableMix
	 *            是否采用混合编码
	 */
	public static boolean enableMixEncode(boolean enableMix) {
		return RecorderManager.getInstance().enableMixEncode(enableMix);
	}

	/**
	 * 设置自定义录制来源并准备, 需要自行处理视频与预览
	 */
	public static IRecorderSourceCustom setCustomSourceAndPrepare(Context context) {
		// Returns the manager's IRecorderSourceCustom, through which the caller supplies video and
		// audio itself.
		return RecorderManager.getInstance().setCustomSourceAndPrepare(context);
	}

	/** 创建一个ICameraPreviewer实现者,用于替换摄像头. */
	public static ICameraPreviewer createCameraPreviewer() {
		return RecorderManager.getInstance().createCameraPreviewer();
	}

	/**
	 * 录制中设置音效
	 * 
	 * @param filter
	 *            枚举效果, 为null时忽略
	 */
	public static void setAudioFilter(AudioFilter filter) {
		// A null filter is dropped here, so the manager never receives null from this method.
		if (null != filter) {
			RecorderManager.getInstance().setAudioFilter(filter);
		}
	}

	/**
	 * 噪音消除
	 * 
	 * @param level
	 *            0~{@link #getAudioNsMaxLevel()}
	 * @return true 有效
	 */
	public static boolean setAudioNsLevel(int level) {
		// Accepts 0 through getAudioNsMaxLevel() inclusive, which is 0 to 3. For example, 3 is
		// forwarded and its result returned, while 4 or -1 returns false without calling the
		// manager.
		if (level >= 0 && level <= getAudioNsMaxLevel()) {
			return RecorderManager.getInstance().setAudioNsLevel(level);
		}
		return false;
	}

	/**
	 * 音频去噪强度最大等级
	 */
	public static int getAudioNsMaxLevel() {
		// Fixed at 3 here rather than asked of the manager, so the range check in setAudioNsLevel
		// depends only on this value.
		return 3;
	}

}
