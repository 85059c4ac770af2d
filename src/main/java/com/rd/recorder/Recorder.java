/*
 * Bridges Java callers to a native recorder through a per-instance HandlerThread whose Handler
 * calls back into handleMessage. Settings go straight to native applyFeature. Start, stop and
 * frame encoding are queued as messages. startRecord builds a '|'-delimited parameter string for
 * recordType 1 or 2. The worker then starts native transmission and sets ready, after which camera
 * data or texture frames queue encode messages. Native error codes are mapped through ERROR_TABLE
 * to app result codes, which go to the UI handler and out as broadcasts. The flags starting,
 * ready, stopRequested, encoding and paused are shared across threads, mostly under the instance
 * monitor.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.config.AudioConfig;
import com.rd.recorder.config.CameraSettings;
import com.rd.recorder.utils.VideoConfig;

import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * 核心录制类
 */

@SuppressLint("NewApi")
class Recorder implements Handler.Callback {
	private static final String TAG = "Recorder";

	private static final int APPLY_AUDIO_PARAM = 2;
	private static final int APPLY_VIDEO_PARAM = 3;
	private static final int APPLY_PRIVATE_SET_REPET = 5;
	private static final int APPLY_PRIVATE_SET_FLAGS = 6;
	private static final int APPLY_PRIVATE_SET_LOG_ENABLE = 7;
	private static final int APPLY_PRIVATE_RELEASE = 8;
	private static final int APPLY_PRIVATE_GET_LIVE_UPLOADED_TIME = 9;
	private static final int APPLY_PRIVATE_SET_FRONT_CAMERA_MIRROR = 10;
	private static final int APPLY_PRIVATE_SET_MIC_SOURCE = 11;
	private static final int APPLY_PRIVATE_GET_RECORDERING_STATUS = 12;
	private static final int APPLY_PRIVATE_GET_AUDIO_STATUS = 13;
	private static final int APPLY_PRIVATE_RESET_FEATURE = 14;

	private static final int MSG_WHAT_ENCODE = 4;
	private static final int MSG_WHAT_START_RECORD = 5;
	private static final int MSG_WHAT_STOP_RECORD = 6;
	private static final int MSG_WHAT_MUL_ENCODE = 7;
	private static final int MSG_WHAT_READ_LIVE_UPLOADED_TIME = 9;

	// native 层句柄
	private int m_nNativeHandle;

	private Context context;
	private int recordId = 0;
	/**
	 * Only 1 and 2 are accepted by startRecord; any other value makes it throw.
	 */
	private int recordType = 0;
	void setRecordType(int recordType) {
		this.recordType = recordType;
	}
	private Handler uiHandler;

	private HandlerThread workerThread;
	private Handler workHandler;
	private String outputPath = null;
	private String extraParams = "";
	private double scale = 1.0;

	private boolean starting;
	private boolean ready; // 处于可录制状态，但未必是处于录制中
	private boolean stopRequested;
	private boolean encoding;

	/// 颜色空间转换
	private int colorSpace = ImageFormat.NV21;

	/**
	 * 
	 * @param handler
	 *            通知结果的UI handler
	 */
	Recorder(Context context, int recordId, Handler handler) {
		this.context = context;
		this.recordId = recordId;

		this.uiHandler = handler;
		// Logging is switched on or off in native code before the worker thread exists, since
		// applyFeature is called directly, not through the queue.
		applyFeature(APPLY_PRIVATE_SET_LOG_ENABLE, new int[] { RecorderManager.getInstance().isDebugable() ? 1 : 0 });

		workerThread = new HandlerThread("RecorderThread-" + recordId);
		workerThread.start();
		// Passing this as the Callback makes every queued message run handleMessage on the worker
		// thread.
		workHandler = new Handler(workerThread.getLooper(), this);
	}

	@SuppressLint("NewApi")
	void release() {
		// Native release comes first; after workHandler is nulled, handleMessage ignores any
		// message still queued, and onCameraPreviewData and queueVideoFrame stop posting.
		applyFeature(APPLY_PRIVATE_RELEASE, null);
		if (null != workHandler) {
			workHandler.removeMessages(MSG_WHAT_ENCODE);
			workHandler.removeMessages(MSG_WHAT_MUL_ENCODE);
			workHandler = null;
		}

		if (null != workerThread) {
			// quitSafely needs API 18; on older devices quit drops pending messages instead of
			// letting due ones run.
			if (!CoreUtils.hasJELLY_BEAN_MR2()) {
				workerThread.quit();
			} else {
				workerThread.quitSafely();
			}
			workerThread = null;
		}

		uiHandler = null;
	}

	int getImageFormat() {
		return DeviceSupportUtils.getImageReaderFormat();
	}

	int getColorSpace() {
		return colorSpace;
	}

	void setColorSpace(int colorSpace) {
		// -1 selects texture input and is accepted only on API 18 or later; any other value except
		// NV21 throws, so setColorSpace(-1) on API 17 throws.
		boolean textureColor = colorSpace == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

		if (colorSpace != ImageFormat.NV21 && !textureColor) {
			throw new InvalidParameterException("颜色空间不支持");
		}

		this.colorSpace = colorSpace;
	}

	boolean initTransmitContext(EGLContext context) {
		if (getColorSpace() == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			long contextHandle;
			// EGLContext.getNativeHandle exists from API 21; older versions fall back to
			// getHandle. A non-negative native result counts as success.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				contextHandle = context.getNativeHandle();
			} else {
				contextHandle = context.getHandle();
			}
			return initializeTransmit(contextHandle) >= 0;
		} else {
			return false;
		}
	}

	private native int initializeTransmit(long contextHandle);

	native int uninitializeTransmit();

	void setFeatureParams(int index, int op) {
		applyFeature(APPLY_PRIVATE_SET_MIC_SOURCE, new int[] { index, op });
	}

	boolean isTransmitting() {
		// A non-negative native status means true here and in isAudioReady.
		return applyFeature(APPLY_PRIVATE_GET_RECORDERING_STATUS, null) >= 0;
	}

	boolean isAudioReady() {
		return applyFeature(APPLY_PRIVATE_GET_AUDIO_STATUS, null) >= 0;
	}

	void resetFeature() {
		applyFeature(APPLY_PRIVATE_RESET_FEATURE, null);
	}

	private void setReady(boolean ready) {
		synchronized (this) {
			this.ready = ready;
		}
	}

	boolean isReady() {
		synchronized (this) {
			return ready;
		}
	}

	public void setEncoding(boolean enabled) {
		synchronized (this) {
			encoding = enabled;
		}
	}

	boolean isEncoding() {
		synchronized (this) {
			return encoding;
		}
	}

	boolean isStarting() {
		synchronized (this) {
			return starting;
		}
	}

	void setStarting(boolean starting) {
		this.starting = starting;
	}

	private boolean deferStop = false;// 延迟停止。在录制过程中

	void setDeferredStop(boolean deferStop) {
		this.deferStop = deferStop;
	}

	private native int applyFeature(int feature, int[] params);
	public native void enableMixAudio(boolean enable);
	private native void setMixAudioFactor(double factor);

	private int mixAudioVolume = 10000;
	
	private final int MAX_MIX_VOLUME = 10000;

	public void setMixAudioVolume(int volume) {
		// The volume is divided by 100, so 50 gives a mix factor of 0.5.
		setMixAudioFactor(volume / 100.0);
	}
	 
	private int readLiveUploadedTime() {
		// The manager's upload packet timeout is passed as the only parameter.
		return applyFeature(APPLY_PRIVATE_GET_LIVE_UPLOADED_TIME, new int[] { RecorderManager.getInstance().getUploadPacketTimeout() });
	}

	void setHardwareEncoding(boolean enable) {
		applyFeature(APPLY_PRIVATE_SET_FLAGS, new int[] { enable ? 1 : 0 });
	}

	void setCameraSettings(CameraSettings settings) {
		// A null settings object skips the video parameters, but the front-camera mirror flag is
		// still applied. A non-zero result is only logged.
		if (settings != null && 0 != applyFeature(APPLY_VIDEO_PARAM, settings.serialize())) {
			LogUtil.e(TAG, "配置了无效视频参数！");
		}
		applyFeature(APPLY_PRIVATE_SET_FRONT_CAMERA_MIRROR, new int[] { RecorderManager.getInstance().getConfig().isEnableFrontMirror() ? 1 : 0 });
	}

	void setAudioConfig(AudioConfig audioConfig) {
		if (audioConfig != null && 0 != applyFeature(APPLY_AUDIO_PARAM, audioConfig.getConfiguration())) {
			LogUtil.e(TAG, "配置了无效音频参数！");
		}
	}

	void setRotation(int rotation) {
		applyFeature(APPLY_PRIVATE_SET_REPET, new int[] { rotation });
	}

	public native void onBind(RdMediaPlayer[] players);

	private final double MIN_SCALE = 0.1;
	private final double MAX_SCALE = 10.0;

	void configure(final String outputPath, final String extraParams, final double scale) {
		this.outputPath = outputPath;
		this.extraParams = extraParams;
		// Clamped to the range 0.1 to 10.0, so 25 becomes 10.0 and 0 becomes 0.1.
		this.scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
	}

	synchronized void startRecord() throws RecorderStateException {
		// Only ready is checked, so a start already queued but not yet run does not block a second
		// call.
		if (isReady()) {
			throw new RecorderStateException(-4, "录制进行中...");
		}

		synchronized (this) {
			String param = null;
			if (recordType == 2) {
				// Fields are joined with '|' in a fixed order that the native side parses;
				// outputPath, extraParams and the source URL must not contain '|'. The scale is
				// printed with a '.' decimal separator whatever the device's locale.
				param = String.format(Locale.US, "%d|%s|%s|0|%s|%f", recordId, RecorderManager.getInstance().getConfig().getSourceRTSPUrl(), outputPath, extraParams, scale);
				starting = true;
				// Removing any pending start first leaves only this call's parameter string
				// queued.
				workHandler.removeMessages(MSG_WHAT_START_RECORD);
				workHandler.obtainMessage(MSG_WHAT_START_RECORD, param).sendToTarget();
			} else if (recordType == 1) {
				// The live string has four fields: id, source URL, output path and buffer time;
				// extraParams and scale are not sent.
				param = String.format(Locale.getDefault(), "%d|%s|%s|%s", recordId, RecorderManager.getInstance().getConfig().getSourceRTSPUrl(), outputPath, RecorderManager.getInstance().getConfig().getBufferTime() + "");
				starting = true;
				workHandler.removeMessages(MSG_WHAT_START_RECORD);
				workHandler.obtainMessage(MSG_WHAT_START_RECORD, param).sendToTarget();
			} else {
				// Any other type clears starting, logs and throws code -1 without touching the
				// worker.
				starting = false;
				VideoConfig.writeLog(this.toString() + "Start record  failed,wrong recording type");
				throw new RecorderStateException(-1, "Start record  failed,wrong recording type!");
			}
		}
	}

	private void startRecordInternal(String param) {
		int errorCode = 0;
		String extraInfo = "";
		try {

			// With a deferred stop set, native start is skipped, errorCode stays 0, ready becomes
			// true, and the requestStop(false) at the end queues a forced stop.
			if (!deferStop) {
				// A context handle of 0 is passed. Audio filter, noise suppression and mix
				// settings are applied only after transmission has been started.
				errorCode = startStreamTransmission(param, getColorSpace(), 0, RecorderManager.getInstance().getMediaPlayers(), getImageFormat());
				readLiveUploadedTime();
				AudioFilter filter = RecorderManager.getInstance().getAudioFilter();
				if (null != filter) {
					setAudioFilter(filter.ordinal());
				}
				
				int nsLevel = RecorderManager.getInstance().getAudioNsLevel();
				if (nsLevel > 0) {
					setAudioNsLevel(nsLevel);
				}
				
				boolean enableMixAudio = RecorderManager.getInstance().isEnableMixAudio();
				enableMixAudio(RecorderManager.getInstance().isEnableMixAudio());
				
				if (enableMixAudio) {
					setMixAudioVolume(RecorderManager.getInstance().getMixFactor());
				}
			}
		} catch (Exception e) {
			LogUtil.i(Recorder.this.toString(), "onStartRecordException" + e.getMessage());
			VideoConfig.writeLog(Recorder.this.toString() + "onStartRecord:" + "Exception：" + extraInfo + "ex-" + e.toString());
			e.printStackTrace();
			extraInfo += e.getMessage();
		}

		if (errorCode != 0)
		{
			int resultCode = 0;
			// An unmatched code becomes -8 for type 1 and is passed through raw otherwise. The
			// result goes to both the UI handler and the manager's local record event.
			ErrorInfo info = findErrorInfo(errorCode);
			String output = "";
			if (null != info) {
				LogUtil.e(this.toString(), "onStartRecordException" + info.message + "-" + info.appResult);
				output = info.message;
				resultCode = info.appResult;
				VideoConfig.writeLog(this.toString() + "//11-onStartRecord:" + resultCode + "-" + output);
			} else {
				resultCode = recordType == 1 ? -8 : errorCode;
			}
			VideoConfig.writeLog(this.toString() + "onStartRecord:" + resultCode);
			notifyResult(resultCode);
			RecorderManager.getInstance().postLocalRecordEvent(recordType, resultCode, output);
			synchronized (Recorder.this) {
				starting = false;
			}
			VideoConfig.writeLog(this.toString() + "onStartRecord:" + starting);
		} else {
			setReady(true);
		}

		// starting is cleared on both success and failure; from here on isReady, not starting,
		// tells whether transmission is live.
		synchronized (Recorder.this) {
			starting = false;
		}

		// 延迟停止：在录制过程中要停止
		if (deferStop) {
			requestStop(false);
		}
	}

	/**
	 * 
	 * @return 调用requestStop，并没进行实际Stop，结果返回false！
	 */
	boolean requestStop(boolean stop) {
		synchronized (this) {
			// A second request is refused until stopRecord clears stopRequested. Pending live-time
			// polling is cancelled. A stop flag of false is sent as arg1 1, which stopRecord reads
			// as force, so requestStop(true) gives the non-forced path that broadcasts.
			if (stopRequested) {
				return false;
			}
			stopRequested = true;
			// After release the flag is still set and true is returned, even though nothing is
			// queued.
			if (null != workHandler) {
				workHandler.removeMessages(MSG_WHAT_READ_LIVE_UPLOADED_TIME);
				workHandler.removeMessages(MSG_WHAT_STOP_RECORD);
				workHandler.obtainMessage(MSG_WHAT_STOP_RECORD, stop ? 0 : 1, stop ? 0 : 1).sendToTarget();
			}
			return true;
		}
	}

	protected void stopRecord(boolean force) {
		synchronized (this) {
			// When not ready there is nothing to stop, so the request flag is just cleared to let
			// later requests through.
			if (!ready) {
				stopRequested = false;
				return;
			}
		}

		String extraInfo = outputPath;
		// Queued encodes are dropped so none run on the worker after native stop.
		workHandler.removeMessages(MSG_WHAT_MUL_ENCODE);
		workHandler.removeMessages(MSG_WHAT_ENCODE);
		int result = stopStreamTransmission(RecorderManager.getInstance().getMediaPlayers());
		setReady(false);

		if (!force) {
			// Stop result mapping: a negative code takes the table's appResult and message, or -1
			// with the output path if unmatched. A result of 1 becomes 4, and 0 or any other
			// positive value becomes 1; e.g. 2 yields 1.
			int stopCode = -1;
			if (result < 0) {
				ErrorInfo info = findErrorInfo(result);
				if (null != info) {
					extraInfo = info.message;
					stopCode = info.appResult;
				}
			} else if (result == 1) {
				stopCode = 4;
			} else {
				stopCode = 1;
			}
			context.sendBroadcast(RecordBroadcast.createStopIntent(recordId, recordType, stopCode, extraInfo));// 结束通知
		}

		starting = false;
		synchronized (this) {
			stopRequested = false;
			paused = false;
		}
	}

	private native int startStreamTransmission(String param, int colorSpace, long contextHandle, RdMediaPlayer[] players, int imageFormat);

	public native int pauseStreamTransmission(RdMediaPlayer[] players);

	public native int continueStreamTransmission(RdMediaPlayer[] players);

	private native int stopStreamTransmission(RdMediaPlayer[] players);

	private native void setCameraPreviewData(byte[] data);

	private native void setCustomData(Bitmap bitmap, byte[] outData);

	void onCameraPreviewData(byte[] data) {
		synchronized (this) {
			// Frames are ignored until encoding is enabled. The removeMessages and send pair keeps
			// at most one encode message pending, so frames arriving faster than the worker
			// encodes collapse into one message.
			if (!encoding) {
				return;
			}
			if (ready && workHandler != null) {
				setCameraPreviewData(data);
				workHandler.removeMessages(MSG_WHAT_ENCODE);
				workHandler.sendEmptyMessage(MSG_WHAT_ENCODE);
			}
		}
	}

	private boolean paused = false;

	public boolean isPaused() {
		synchronized (this) {
			return paused;
		}
	}

	int pauseRecord() {
		// Pausing needs ready and returns the native result. resumeRecord needs paused. Either
		// returns -1 otherwise.
		if (isReady()) {
			workHandler.removeMessages(MSG_WHAT_ENCODE);
			paused = true;
			return pauseStreamTransmission(RecorderManager.getInstance().getMediaPlayers());
		}
		return -1;
	}

	int resumeRecord() {

		if (isPaused()) {
			paused = false;
			return continueStreamTransmission(RecorderManager.getInstance().getMediaPlayers());

		}
		return -1;
	}

	private void handleEncodeMessage(Message msg) {
		int nEcodeResultOrNotifyStaus = 0;
		if (isReady()) {
			// 编码提交串行化
			synchronized (lock) {
				if (msg.what == MSG_WHAT_MUL_ENCODE) {
					// The 64-bit timestamp is rebuilt from arg1 as the high half and arg2 as the
					// low half. Masking arg2 stops sign extension: arg1 1 and arg2 -1 give
					// 0x1FFFFFFFF.
					long timestamp = ((long) msg.arg1) << 32 | (((long) msg.arg2) & 0xffffffffL);
					FilterParams params = (FilterParams) msg.obj;
					// Null filter params send null texture arrays, zero mix factor, zero sizes and
					// no renderer.
					if (params == null)
						nEcodeResultOrNotifyStaus = videoTextureEncodeAndTransmit(timestamp, RecorderManager.getInstance().isFaceFront(), null, null, 0, null, 0, 0, 0, null, RecorderManager.getInstance().mixEncode);
					else {
						nEcodeResultOrNotifyStaus = videoTextureEncodeAndTransmit(timestamp, RecorderManager.getInstance().isFaceFront(), params.textureIds, params.extraTextureIds, params.mixFactor, params.showRects, RecorderManager.getInstance().getBeautifyLevel(), params.textureWidth, params.textureHeight, params.renderer, RecorderManager.getInstance().mixEncode);
					}
				} else {
					nEcodeResultOrNotifyStaus = videoEncodeAndTransmit();
				}
			}
			handleEncodeResult(nEcodeResultOrNotifyStaus);
		}
	}

	private void handleEncodeResult(int nEcodeResultOrNotifyStaus) {
		String extraInfo = "";
		// A result of zero or less is a failure. For example, an unmatched 0 on type 1 becomes
		// -10, and on type 2 it becomes -1.
		if (nEcodeResultOrNotifyStaus <= 0) {
			VideoConfig.writeLog("handleVideoEncodeOrNotify--nEcodeResultOrNotifyStaus <= 0:" + nEcodeResultOrNotifyStaus);
			ErrorInfo info = Recorder.findErrorInfo(nEcodeResultOrNotifyStaus);
			if (null != info) {
				extraInfo = info.message;
				nEcodeResultOrNotifyStaus = info.appResult;
				VideoConfig.writeLog("handleVideoEncodeOrNotify->" + nEcodeResultOrNotifyStaus + "---kei" + info.message);
			} else {
				if (recordType == 1) {
					nEcodeResultOrNotifyStaus = -10;
					extraInfo = "推送直播数据失败！";
				} else if (recordType == 2) {
					nEcodeResultOrNotifyStaus = -1;// 本地录制异常
					extraInfo = "本地录制失败！";
				}
				VideoConfig.writeLog("handleVideoEncodeOrNotify-live>" + nEcodeResultOrNotifyStaus + "---kei" + extraInfo);
			}

			// A code that is still 0 only happens for other record types with an unmatched code;
			// it is turned into -1 so receivers see a failure.
			if (nEcodeResultOrNotifyStaus == 0) {
				nEcodeResultOrNotifyStaus = -1;
			}
			// The forced stop sends no stop broadcast, so the result intent carrying result and
			// result_info is the only broadcast for this failure.
			stopRecord(true);
			notifyResult(nEcodeResultOrNotifyStaus);
			Intent notifyIntent = RecordBroadcast.createResultIntent(recordId, recordType);
			notifyIntent.putExtra("result", nEcodeResultOrNotifyStaus);
			notifyIntent.putExtra("result_info", extraInfo);

			context.sendBroadcast(notifyIntent);
		}  else if(recordType == 1
			|| recordType == 2)
			RecorderManager.getInstance().postRecordStatus(getRecordUploadedTime(), getRecordFps());
		
	}

	private native int videoEncodeAndTransmit();

	public final Object lock = new Object();

	void queueVideoFrame(long timestamp, FilterParams params) {
		synchronized (lock) {
			if (ready && workHandler != null) {
				// Only the newest frame stays queued. The timestamp is split into two ints because
				// Message args are int.
				workHandler.removeMessages(MSG_WHAT_MUL_ENCODE);
				Message msg = workHandler.obtainMessage(MSG_WHAT_MUL_ENCODE, (int) (timestamp >> 32), (int) timestamp, params);
				msg.sendToTarget();
			}
		}
	}

	private native int videoTextureEncodeAndTransmit(long timestamp, boolean front, int[] textureIds, int[] extraTextureIds, double mixFactor, float[] showRects, int beautifyLevel, int textureWidth, int textureHeight,
		GL2Renderer renderer, boolean mixEncode);

	public native int audioEncodeAndTransmit(short[] samples, int discardTime);

	public native int setAudioDiscardTime(int time);

	public native int setAudioFilter(int filterType);

	public native int setAudioNsLevel(int level);
	
	int encodeAudioBytes(byte[] data) {
		// A channel count of 0 goes straight to native here, bypassing the nChannelCnt > 0 check
		// of the other overload.
		return nativeAudioBytesEncodeAndTransmit(0, data, 1.0f, 0, 0);
	}

	int encodeAudioBytes(int nChannelCnt, byte[] data, float sampleRate, int exceedTime, int discardTime) {
		if (nChannelCnt > 0) {
			return nativeAudioBytesEncodeAndTransmit(nChannelCnt, data, sampleRate, exceedTime, discardTime);
		} else {
			return -1;
		}
	}

	private native int nativeAudioBytesEncodeAndTransmit(int nChannelCnt, byte[] data, float sampleRate, int exceedTime, int discardTime);

	public native int updateOSD(Bitmap bitmap, int position, int x);

	private native int setCountdownTime(long startTimeMillisecond);

	public native int setAudioMute(boolean mute);

	public static native int apiIsRDEncyptVideo(String path);

	public static native int apiRDVideoEncypt(String path);

	private native int getRecordUploadedTime();

	private native int getRecordFps();

	@Override
	public boolean handleMessage(Message msg) {
		try {
			// Once release has nulled workHandler, every message is ignored. Exceptions are logged
			// and swallowed, and true is returned so the message counts as handled.
			if (null != workHandler) {
				switch (msg.what) {
					case MSG_WHAT_START_RECORD:
						startRecordInternal(String.valueOf(msg.obj));
						break;
					case MSG_WHAT_STOP_RECORD:
						VideoConfig.writeLog("handleMessage->MSG_WHAT_STOP_RECORD6");
						stopRecord(msg.arg1 == 1);
						break;
					case MSG_WHAT_ENCODE:
					case MSG_WHAT_MUL_ENCODE:
						handleEncodeMessage(msg);
						break;
					case MSG_WHAT_READ_LIVE_UPLOADED_TIME:
						VideoConfig.writeLog("handleMessage->MSG_WHAT_READ_LIVE_UPLOADED_TIME9");
						// A status report is forced through handleEncodeResult(1), then the
						// message reposts itself every 20 ms while ready. requestStop removes it.
						handleEncodeResult(1);
						workHandler.removeMessages(MSG_WHAT_READ_LIVE_UPLOADED_TIME);
						if (isReady()) {
							msg = workHandler.obtainMessage(MSG_WHAT_READ_LIVE_UPLOADED_TIME);
							workHandler.sendMessageDelayed(msg, 20);
						}
						break;
					default:
						VideoConfig.writeLog(this.toString() + "handleMessage-default" + msg.what);
						break;
				}
			}
		} catch (Exception ex) {
			VideoConfig.writeLog(this.toString() + "Check handler" + msg.what + "," + ex.getMessage());
			LogUtil.e(TAG, "Check handler" + msg.what + "," + ex.getMessage());
		}
		return true;
	}

	private void notifyResult(int resultCode) {
		if (uiHandler != null) {
			// The UI message has what 1, arg1 the record type and arg2 the result code.
			uiHandler.obtainMessage(1, recordType, resultCode).sendToTarget();
		}
	}

	// --------
	private static final ErrorInfo[] ERROR_TABLE = { new // 错误描述
			ErrorInfo(2, -8, "打开文件或连接服务器失败！"), new // 错误描述
			ErrorInfo(3, -10, "推送直播数据失败！"), new // 错误描述
			ErrorInfo(4, -11, "打开视频编码器失败！"), new // 错误描述
			ErrorInfo(5, -12, "打开音频编码器失败！"), new // 错误描述
			ErrorInfo(6, -13, "打开视频解码器失败！"), new // 错误描述
			ErrorInfo(7, -14, "打开音频编码器失败！"), new // 错误描述
			ErrorInfo(8, -15, "视频编码失败！"), new // 错误描述
			ErrorInfo(9, -16, "音频编码失败！"), new // 错误描述
			ErrorInfo(10, -17, "视频解码失败！"), new // 错误描述
			ErrorInfo(11, -18, "音频编码失败！"), new // 错误描述
			ErrorInfo(14, -19, "无效参数！"), new // 错误描述
			ErrorInfo(10056, -201, "ImageReader颜色格式不匹配!"),//
	};

	public static ErrorInfo findErrorInfo(int errorNo) {
		int errorLine = 0;

		if (errorNo < -0xffff) {
			errorNo = -errorNo;
			errorLine = errorNo >> 16;
			errorNo = errorNo & 0xffff;
		} else {
			errorNo = 0;
		}

		for (int i = 0; i < ERROR_TABLE.length; i++) {
			if (ERROR_TABLE[i].errorNo == errorNo) {
				LogUtil.e(TAG, String.format("errorLine:%d,errorNo:%d,appResult:%d", errorLine, ERROR_TABLE[i].errorNo, ERROR_TABLE[i].appResult));
				return ERROR_TABLE[i];
			}
		}
		// An unmatched code yields null, so callers fall back to their own codes and messages.
		return null;
	}
}
