/*
 * Acts as one shared entry point that owns the camera preview view inside a host container and
 * sends recording and live-push requests either to that view or to a custom source, chosen by
 * sourceType. Engine broadcasts reach a RecordBroadcast receiver, registered in onPrepare, which
 * turns them into IRecorderCallBack calls and drives reconnection through RecordTimeGuard and an
 * optional IAnchor. The start, reconnect, heartbeat and finish paths share the live fields
 * (liveId, rtmpUrl, liveActive, firstReconnect, shotPending, liveFromUrl). Those paths save the
 * push state to SharedPreferences so a stream can be resumed later. The usual call order is
 * initilize, then onPrepare or setCustomSourceAndPrepare, then optional configuration,
 * startRecord, and finally stopRecord and onDestroy.
 */
package com.rd.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.http.AsyncHttpResponseHandler;
import com.rd.ireader.ExImageReader;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.CpuInfoReader;
import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.lib.utils.ThreadPoolUtils;
import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.api.ICameraPreviewer;
import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.IRecorderCallBackShot;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderSourceCustom;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.config.AudioConfig;
import com.rd.recorder.config.CameraSettings;
import com.rd.recorder.utils.ParamUtils;
import com.rd.recorder.utils.RecorderUtils;
import com.rd.recorder.utils.VideoConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record接口
 * 
 */
public class RecorderManager {
	/**
	 * Width and height pair used for preview and output sizes; two instances are equal when both
	 * fields match, so a Size can serve as a map or set key.
	 */
	public static class Size {
		public int width;
		public int height;

		public Size(int w, int h) {
			width = w;
			height = h;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Size) {
				Size lhs = (Size) o;
				return width == lhs.width && height == lhs.height;
			}
			return false;
		}

		/**
		 * Mixes both fields so that equal sizes hash alike; for example 1280x720 gives 1280 *
		 * 32713 + 720 = 41873360.
		 */
		public int hashCode() {
			return ((width * 32713) + height);
		}
	}

	public String TAG = RecorderManager.class.getSimpleName();
	/**
	 * Holds the video and audio encoding settings that setEncoderConfig and applyVideoConfig
	 * build; getConfig creates a new one if this field is ever null.
	 */
	private RecorderConfigHelper encoderConfig = new RecorderConfigHelper();

	/**
	 * Mirrors the flag last passed to setDebugable; LogUtil gets the same value so library logging
	 * follows it.
	 */
	private boolean debugable;

	/**
	 * 设置是否为调试模式
	 * 
	 * @param debugable
	 */
	public void setDebugable(boolean debugable) {
		this.debugable = debugable;
		LogUtil.enableDebug(debugable);
	}

	public boolean isDebugable() {
		return debugable;
	}

	/**
	 * The active preview view. It is null before onPrepare, after a permission failure on the
	 * first prepare, and after recycleCameraView or onDestroy, so nearly every public method
	 * checks it and falls back to a default.
	 */
	private CameraBaseView recorder;

	@SuppressLint("NewApi")
	private CameraBaseView createView(Context context) {
		if (CoreUtils.hasJELLY_BEAN_MR2()) {
			if (CoreUtils.getTargetSdk(context) >= Build.VERSION_CODES.M
					&& CoreUtils.hasM()) {
				StringBuffer sb = new StringBuffer();
				sb.append("未获得");
				// chk records whether a permission name has already been appended, so the
				// separator goes only between names; with storage and audio missing, the message
				// lists those two with one separator.
				boolean chk = false;
				if (context
						.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					sb.append("存储");
					chk = true;
				}
				if (context
						.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					if (chk)
						sb.append("、");
					chk = true;
					sb.append("相机");
				}
				if (context
						.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					if (chk)
						sb.append("、");
					sb.append("录音");
					chk = true;
				}

				// The failure is only reported when a callback exists; otherwise no view is
				// created and nothing is signalled.
				if (chk) {
					if (null != callBack) {
						sb.append("权限，前往系统设置打开权限");
						callBack.onPermissionFailed(-101, sb.toString());
					}
				} else {
					recorder = new CameraTextureView(context);
				}
			} else {
				recorder = new CameraTextureView(context);
			}

		} else {
			recorder = new LegacyCameraView(context);
		}
		return recorder;
	}

	/**
	 * 实例化视频采集组件
	 * 
	 * @param parent
	 *            父容器
	 * @param imethod
	 *            回调
	 */
	public void onPrepare(RelativeLayout parent, IRecorderCallBack imethod) {
		if (null == parent) {
			Log.e("onPrepare", "父容器不能为null");
			return;
		}
		this.callBack = imethod;
		this.container = parent;
		container.removeAllViews();
		createView(parent.getContext());

		if (null != recorder) {
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			container.addView(recorder, param);
		}
		if (null == players) {
			players = new ArrayList<RdMediaPlayer>();
		}
		// The listener is created once and reused across repeated prepares, so unRegisterReceiver
		// can later unregister the same object.
		initReceiver();
		if (null != callBack) {
			// The flag is set before registering so unRegisterReceiver knows there is a
			// registration to undo.
			receiverRegistered = true;
			registerAppReceiver(container
					.getContext()
					.getApplicationContext(), recorderListener,
							new IntentFilter("com.rd.recorder.RECORDER_MESSAGE"));
		}
		sourceType = RecorderCore.RECORDER_SOURCE_TYPE_CAMERA;
	}

	/**
	 * From Android 13 (TIRAMISU) the receiver is registered as not exported, so only broadcasts
	 * from this app reach it; older levels lack that flag and use the two-argument form.
	 */
	private static void registerAppReceiver(Context context,
			BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Releases only the preview view and its container children; callBack, sourceType and live
	 * state are kept, so onPrepare can rebuild the view later. The receiver is unregistered only
	 * when a container exists, because the application context is taken from it.
	 */
	public void recycleCameraView() {
		if (null != recorder) {
			recorder.release();
			recorder = null;
		}
		if (null != container) {
			container.removeAllViews();
			unRegisterReceiver();
		}
	}

	/**
	 * Rotation is forwarded unless a live push is recording (recording with a non-empty rtmpUrl),
	 * so the pushed stream keeps its orientation while idle preview and local recording still
	 * rotate.
	 */
	public void onOrientationChanged() {
		if (null != recorder
				&& (!recorder.isRecording() || TextUtils
						.isEmpty(rtmpUrl))) {
			recorder.onOrientationChanged();
		}
	}

	private RecordBroadcast recorderListener = null;

	private void initReceiver() {
		if (null == recorderListener) {
			// Translates engine broadcasts into callback calls and owns the reconnection decisions
			// for failed or restarted pushes; its lastTime and liveBeginTime fields are shared by
			// the begin, failure and status handlers.
			recorderListener = new RecordBroadcast() {
				@Override
				public void onScreenShot(Context context, int position,
						String screenShotPath) {
					// A screenshot requested at live start is uploaded as the stream thumbnail
					// instead of being given to the callback; the flag is cleared first so later
					// screenshots go to IRecorderCallBackShot listeners.
					if (shotPending) {
						shotPending = false;
						onUploadPic(screenShotPath);
					} else if (null != callBack
							&& (callBack instanceof IRecorderCallBackShot)) {
						((IRecorderCallBackShot) callBack).onScreenShot(position,
								screenShotPath);

					}
				}

				@Override
				public void onRecordPrepared(Context context) {

				}

				@Override
				public void onRecordProgress(Context context, int progress, String msg) {

				}

				@Override
				public void onLocalRecordFailed(Context context, int errorCod, String errorMsg) {
					VideoConfig.writeLog(this.toString()
							+ "onLocalRecordFailed->" + errorCod + ",.,,"
							+ errorMsg);
					// Resetting lastTime lets the status times of the next session pass the
					// increasing-time filter in onRecordStatus.
					lastTime = 0;
					if (null != callBack) {
						callBack.onRecordFailed(errorCod, errorMsg);
					}

				}

				@Override
				public void onLocalRecordEnd(Context context, int code,
						String path) {
					if (null != callBack) {
						callBack.onRecordEnd(code, path);
					}
				}

				@Override
				public void onLocalRecordBegin(Context context, int code, String msg) {
					lastTime = 0;
					if (null != callBack) {
						callBack.onRecordBegin(code, msg);
					}
				}

				@Override
				public void onLiveRecordFailed(Context context, int code,
						String msg) {
					mainHandler.removeCallbacks(forceExitTask);
					liveBeginTime = 0;
					lastTime = 0;
					int netstatus = CoreUtils.checkNetworkInfo(context
							.getApplicationContext());
					if (code == -10 && netstatus == 0) {
						msg = "网络断开,直播已中断!";
					}

					if (netstatus == 0) {
						/* 网络已断开, 直接报错 */
						finishLive(true);
						if (null != callBack) {
							callBack.onRecordFailed(code, msg);
						}
					} else {
						if (code == -10) {
							// Re-arming firstReconnect makes the next onReconnect send the
							// one-time "prepare to reconnect" broadcast and notify the live
							// service again.
							firstReconnect = true;
							RecordTimeGuard.reset();
							if (null == anchor) {
								if (RecordTimeGuard.reconnect() == -1) {
									finishLive(true);
									if (null != callBack) {
										callBack.onRecordFailed(code, msg);
									}
								}
							} else {

								ThreadPoolUtils.execute(new RepushTask(code,
										msg));
							}
						} else {
							finishLive(true);
							if (null != callBack) {
								callBack.onRecordFailed(code, msg);
							}
						}
					}
				}

				// Carries the original failure code and message to a pool thread, so the callback
				// receives them if reconnection is refused (-1); when canRepush is false nothing
				// further happens here.
				class RepushTask implements Runnable {
					private int code;
					private String message;

					public RepushTask(int code, String msg) {
						this.code = code;
						this.message = msg;
					}

					@Override
					public void run() {
						if (anchor.canRepush()) {
							/* 网络问题, 进行重试 */
							if (RecordTimeGuard.reconnect() == -1) {
								finishLive(true);
								if (null != callBack) {
									callBack.onRecordFailed(code, message);
								}
							}
						}
					}
				}

				@Override
				public void onLiveRecordEnd(Context context, int code, String msg) {
					mainHandler.removeCallbacks(forceExitTask);
					VideoConfig.writeLog(this.toString() + "onLiveRecordEnd"
							+ code + ",.,," + msg);
					if (null != callBack) {
						callBack.onRecordEnd(code, msg);
					}
				}

				// Time of the last status forwarded; onRecordStatus drops any report whose time is
				// not larger, so repeated or stale reports are ignored.
				private long lastTime = 0;
				// Wall-clock milliseconds at the last live begin; onRecordStatus subtracts it to
				// estimate network delay.
				private long liveBeginTime = 0;

				@Override
				public void onLiveRecordBegin(Context context, int code, String msg) {
					mainHandler.removeCallbacks(forceExitTask);
					liveBeginTime = System.currentTimeMillis();
					lastTime = 0;
					// Width and height are passed as preview height and width, so a 1280x720
					// preview yields a 720x1280 thumbnail request at JPEG quality 60.
					if (shotPending) {
						String shotPath = RecorderUtils.createTempPath("jpg");
						CameraSettings cameraSetting = encoderConfig
								.getVideoConfig();
						screenshot(true, shotPath, cameraSetting.getPreviewHeight(),
								cameraSetting.getPreviewWidth(), 60);
					}

					if (code >= 1) {
						if (liveFromUrl) {
							if (null != callBack) {
								callBack.onRecordBegin(code, msg);
							}
						} else {
							if (callBack != null
									&& (callBack instanceof IRecorderListener)) {
								((IRecorderListener) callBack).onReconnection(3,
										"重连成功!");
							}
						}

					} else {
						int netstatus = CoreUtils
								.checkNetworkInfo(context
										.getApplicationContext());
						if (netstatus == 0) {
							msg = "网络断开,直播已中断!";
						}
						if (code == -10) {
							if (netstatus == 0) {
								msg = "网络断开,无法直播!";
							}
						} else if (code == -8) {
							if (netstatus == 0) {
								msg = "网络已断开,无法直播!";
							}
						}

						if (netstatus == 0) {

							VideoConfig.writeLog(this.toString()
									+ "onLiveRecordBegin" + code + ",.,,"
									+ msg + "-UNCONNECTED");
							if (null != callBack) {
								callBack.onRecordBegin(code, msg);
							}
						} else if (!liveFromUrl && code == -8) {
							/* 直播推流失败,进行重试 */
							if (null == anchor) {
								RecordTimeGuard.reconnect();
							} else {
								ThreadPoolUtils.execute(new Runnable() {
									@Override
									public void run() {
										if (anchor.canRepush()) {
											RecordTimeGuard.reconnect();
										}
									}
								});
							}

						} else {
							finishLive(true);
						}
					}
					// Clearing liveFromUrl after the first begin makes later begins, which come
					// from reconnects, take the reconnection branch.
					if (liveFromUrl) {
						liveFromUrl = false;
					}
				}

				@Override
				public void onRecordStatus(Context context, int time,
						int value) {

					if (time > lastTime) {
						lastTime = time;
						int netDelay = 0;
						if (!RecorderManager.this.localRecording) {
							netDelay = (int) (System.currentTimeMillis() - liveBeginTime - time);

							if (netDelay <= 0) {
								netDelay = 0;
							}
						}
						if (null != callBack) {
							callBack.onGetRecordStatus(time, value,
									netDelay);
						}
					}
				}

				@Override
				public void onCamera(int code, String error) {
					mainHandler.removeCallbacks(forceExitTask);
					if (null != callBack) {
						callBack.onCamera(code, error);
					}
				}

				@Override
				public void onError(int code, String error) {
					mainHandler.removeCallbacks(forceExitTask);
					VideoConfig.writeLog(this.toString() + "onError->" + code
							+ ",.,," + error);
					finishLive(true);
					if (null != callBack) {
						callBack.onRecordFailed(code, error);
					}

				}

				@Override
				public void onFinish() {
				}

				@Override
				public void onReconnection(int code, String result) {
					mainHandler.removeCallbacks(forceExitTask);
					if (code == -23) {
						finishLive(true);
					}

					if (null != callBack
							&& (callBack instanceof IRecorderListener)) {
						((IRecorderListener) callBack).onReconnection(code,
								result);
					}
				}

			};
		}

	}

	/**
	 * Applies negative container padding so the legacy preview fills the container with a centered
	 * crop; only LegacyCameraView needs this. Preview sides are swapped at 90 or 270 degrees. If
	 * the preview is relatively taller than the container, width is matched and the overflow is
	 * split top and bottom. Example: container 1080x1600 and preview 720x1280 give top = -(1920 -
	 * 1600) / 2 = -160 on both top and bottom.
	 */
	private void updatePreviewPadding() {
		if (null != recorder && recorder instanceof LegacyCameraView
				&& container != null) {
			int w = container.getWidth();
			int h = container.getHeight();
			CameraSettings rect = recorder.getCaptureParameters();
			int w0 = rect.getPreviewWidth();
			int h0 = rect.getPreviewHeight();
			if (recorder.getCameraDisplayRotation() % 180 != 0) {
				w0 = rect.getPreviewHeight();
				h0 = rect.getPreviewWidth();
			}

			// Adding 0.0 forces floating-point division; integer division would drop the fraction
			// and break the aspect comparison.
			float rate = (float) (h0 / (w0 + 0.0));
			float rate1 = (float) (h / (w + 0.0));
			Rect paddingRect = new Rect();
			if (rate > rate1) {
				int top = -((int) (w / (w0 + 0.0) * h0) - h) / 2;
				paddingRect.left = 0;
				paddingRect.top = top;
				paddingRect.right = 0;
				paddingRect.bottom = top;
			} else {
				// Height is matched here, so the scaled preview width minus the container width,
				// halved and negated, becomes equal left and right padding.
				float scale = (float) (h / (h0 + 0.0));
				int lf = -((int) (w0 * scale) - w) / 2;
				paddingRect.left = lf;
				paddingRect.top = 0;
				paddingRect.right = lf;
				paddingRect.bottom = 0;
			}
			container.setPadding(paddingRect.left, paddingRect.top,
					paddingRect.right, paddingRect.bottom);
		}
	}

	/**
	 * 设置摄像头方向
	 * 
	 * @param diff
	 */
	public void setOrientation(int diff) {
		if (null != recorder) {
			recorder.setOrientation(diff);
		}

	}

	/**
	 * 切换摄像头,由前向后或者由后向前.
	 * 
	 * @return
	 */
	public boolean switchCamera() {
		if (null != recorder) {
			return recorder.switchCamera();
		}
		return false;
	}

	/**
	 * 按容器尺寸重新计算预览边距
	 */
	void refreshPreviewPadding() {
		updatePreviewPadding();
	}

	/************************ 美颜 *******************************/
	/**
	 * 启动使用美颜
	 * 
	 * @param flag
	 */
	public void enableBeautify(boolean flag) {
		// The flag is stored in the config only when the view is a CameraTextureView; on the
		// legacy view both the config and the view are left unchanged.
		if (null != recorder && recorder instanceof CameraTextureView) {
			getConfig().setEnableBeautify(flag);
			recorder.setBeautifyEnabled(flag);
		}
	}

	public boolean isBeautifyEnabled() {
		return getConfig().isEnableBeautify();
	}

	/**
	 * 仅jb4.3以上有此特效
	 * 
	 * @return
	 */
	public boolean isSupportBeautify() {
		// Before a view exists the answer comes from the platform level; afterwards it comes from
		// the actual view type.
		return isTextureViewSupported();
	}

	private int beautifyLevel = 3;

	/**
	 * 美颜等级,取值范围(from 1 to 5,默认为3)
	 * 
	 * @param level
	 */
	public void setBeautifyLevel(int level) {
		if (isSupportBeautify()) {
			// Levels are clamped to 1..5, so 7 becomes 5 and 0 becomes 1; when beautify is
			// unsupported the earlier level stays.
			beautifyLevel = Math.min(5, Math.max(1, level));
		}
	}

	public int getBeautifyLevel() {
		return beautifyLevel;
	}

	public boolean enableCustomData() {
		return isTextureViewSupported();
	}

	/**
	 * 自定义采集层数据，目前仅在android4.3以上支持
	 * 
	 * @param data
	 */
	public void setCustomData(ICustomData data) {
		// Gated by isTextureViewSupported; on unsupported devices only an error is logged.
		if (enableCustomData()) {
			recorder.setCustomData(data);
		} else {
			LogUtil.e("设置自定义推流",
					"当前版本不支持该功能,请在android4.3以上的设备中使用该功能");
		}
	}

	/**
	 * Same rule as isSupportBeautify: view type once a view exists, platform level (JB MR2 or
	 * later) before that.
	 */
	private boolean isTextureViewSupported() {
		if (null != recorder) {
			if (recorder instanceof CameraTextureView) {
				return true;
			}
			return false;
		}

		return CoreUtils.hasJELLY_BEAN_MR2();
	}

	/************************** 外部状态回调 *****************************************/
	private IRecorderCallBack callBack;

	/**
	 * stopFlag true ends the live session completely, and fromTask false means an idle recorder
	 * reports no timeout failure.
	 */
	public void stopRecord() {
		stopRecording(true, false);
	}

	/**
	 * 切换人脸显示状态
	 * 
	 * @param b
	 * @return
	 */
	public boolean enableFacing(boolean b) {
		// Toggles face detection from its current state and returns the start or stop result;
		// false when face display is unavailable.
		if (enableFaceShow()) {
			if (!recorder.isFaceDetectStarted()) {
				return recorder.startFaceDetection();
			} else {
				return recorder.stopFaceDetection();
			}
		}
		return false;

	}

	public boolean isFacing() {
		if (enableFaceShow()) {
			return recorder.isFaceDetectStarted();
		}
		return false;
	}

	/**
	 * 切换后置摄像头时的闪光模式
	 * 
	 * @param flashMode
	 */
	public void reloadFlash(String flashMode) {
		// Restarts face detection if it is off and then stores the flash mode in FlashModeHolder;
		// nothing happens when face display is unavailable.
		if (enableFaceShow()) {
			if (null != recorder && !recorder.isFaceDetectStarted()) {
				recorder.startFaceDetection();
			}
			FlashModeHolder.setFlashMode(flashMode);
		}

	}

	/**
	 * True only with a CameraTextureView whose camera reports face detection support.
	 */
	public boolean enableFaceShow() {
		if (null != recorder && recorder instanceof CameraTextureView) {
			return recorder.isFaceDetected();
		}
		return false;
	}

	/**
	 * Package-visible flag set by enableFaceUnity and cleared by onDestroy.
	 */
	boolean previewFrameEnabled = false;

	/**
	 * @param b
	 *            默认false
	 */
	public void enableFaceUnity(boolean b) {
		previewFrameEnabled = b;
	}

	public boolean isSupportFaceUnity() {
		if (null != recorder && recorder instanceof CameraTextureView) {
			return true;
		}
		return CoreUtils.hasJELLY_BEAN_MR2();
	}

	/**
	 * 输出视频方向
	 * 
	 * @return
	 */
	public int getOutOrientation() {
		// Returns the view's total rotation, or -1 when there is no view.
		if (null != recorder) {
			return recorder.getTotalRotation();
		}
		return -1;
	}

	/**
	 * Uses the view's last recorded rotation; without a view the rotation is read through
	 * ParamUtils from the application context.
	 */
	public int getDisplayRotation(Context context) {

		if (null != recorder) {
			return recorder.getLastDisplayRotation();
		}
		return ParamUtils
				.getDisplayRotation(context.getApplicationContext());
	}

	public Size getOutSize() {
		if (null != recorder) {
			return recorder.getPreviewSize();
		}
		return null;
	}

	/**
	 * players is the editable registry; playerArray is a snapshot rebuilt on every change, so
	 * getMediaPlayers hands out a fixed array.
	 */
	private ArrayList<RdMediaPlayer> players = null;
	private RdMediaPlayer[] playerArray = null;

	/**
	 * Ignores null and players already present (compared with equals); only a real addition
	 * rebuilds the snapshot.
	 */
	void addPlayer(RdMediaPlayer player) {
		if (null != player) {
			if (null == players) {
				players = new ArrayList<RdMediaPlayer>();
			}
			if (!players.contains(player)) {
				players.add(player);
				updatePlayerArray();
			}
		}
	}

	void removePlayer(RdMediaPlayer player) {
		if (null != player && null != players && players.contains(player)) {
			players.remove(player);
			updatePlayerArray();
		}
	}

	/**
	 * Rebuilds the snapshot, has the view rebind players, and asks a texture view to render again
	 * so the new set shows up. players must be non-null; both callers guarantee it.
	 */
	private void updatePlayerArray() {
		playerArray = new RdMediaPlayer[players.size()];
		players.toArray(playerArray);
		if (null != recorder) {
			recorder.bindMediaPlayers();
		}
		if (null != recorder && recorder instanceof CameraTextureView) {
			((CameraTextureView) recorder).requestRender();
		}
	}

	RdMediaPlayer[] getMediaPlayers() {
		return playerArray;
	}

	private boolean mixAudio = false;

	/**
	 * {@link #setAudioFilter(AudioFilter)}
	 * 
	 * 是否启用混音？默认false;
	 * 
	 * @param b
	 */
	public void enableMixAudio(boolean b) {
		mixAudio = b;
		if (null != recorder) {
			recorder.setMixAudio(mixAudio);
		}
	}

	/**
	 * 是否启用混音？
	 * 
	 * @return
	 */
	public boolean isEnableMixAudio() {
		return mixAudio;
	}

	private int mixFactor = 50;

	/**
	 * 设置混音音量大小[0-100]
	 * 
	 * @param volume
	 *            音量[0-100],默认50
	 */
	public void setMixFactor(int volume) {
		// Ignored unless mixing is enabled; volume is clamped to 0..100, so 150 becomes 100 and -5
		// becomes 0.
		if (mixAudio) {
			mixFactor = Math.min(100, Math.max(0, volume));
			if (null != recorder) {
				recorder.setAudioGain(mixFactor);
			}
		}

	}

	/**
	 * 获取音量大小
	 * 
	 * @return
	 */
	public int getMixFactor() {
		return mixFactor;
	}

	IRecorderTextureCallBack getTextureCallBack() {
		return textureCallBack;
	}

	IRecorderPreivewCallBack getPreviewFrameListener() {
		return previewCallBack;
	}

	/**
	 * 设置预览数据回调
	 * 
	 * @param callBack
	 */
	public void setPreviewCallBack(IRecorderPreivewCallBack callBack) {
		this.previewCallBack = callBack;
	}

	/**
	 * 设置Texture回调
	 * 
	 * @param callBack
	 */
	public void setTextureCallBack(IRecorderTextureCallBack callBack) {
		this.textureCallBack = callBack;
	}

	private IRecorderPreivewCallBack previewCallBack;
	private IRecorderTextureCallBack textureCallBack;

	/** 采集源: -1 未准备, 0 摄像头, 2 自定义 */
	private int sourceType = -1;

	/**
	 * Package-visible flag, true until enableOrientation(false).
	 */
	boolean orientationEnabled = true;

	/**
	 * 默认开启.
	 * 
	 * @param b
	 */
	public void enableOrientation(boolean b) {
		orientationEnabled = b;
	}

	public int apiRDVideoEncypt(final String videoPath) {
		return Recorder.apiRDVideoEncypt(videoPath);
	}

	public int apiIsRDEncyptVideo(final String videoPath) {
		return Recorder.apiIsRDEncyptVideo(videoPath);
	}

	/**
	 * @param fromType
	 *            2 本地录制开始， 1 直播开始
	 * @param code
	 * @param msg
	 */
	void postLocalRecordEvent(final int fromType, final int code, final String msg) {
		if (null != callBack && null != recorder) {
			recorder.post(new Runnable() {
				@Override
				public void run() {
					if (null != recorderListener) {
						if (fromType == 2) {
							recorderListener.onLocalRecordBegin(null, code, msg);
						} else if (fromType == 1) {
							recorderListener.onLiveRecordBegin(null, code, msg);
						}
					}

				}
			});
		}

	}

	public String getChatRoomId() {
		return chatRoomId;
	}

	private String appKey;
	private String appSecret;

	private Context appContext;

	/**
	 * Convenience overload; the auth result of the full version is discarded.
	 */
	public void initilize(Context context, String ignoredKey, String ignoredSecret,
			String key, String secret) {
		initilize(context, ignoredKey, ignoredSecret, key, secret, null);
	}

	/**
	 * Record接口初始化
	 * 
	 * @param key
	 *            RdAuth的应用ID
	 * @param secret
	 *            RdAuth的应用密钥
	 * @param customPath
	 * @return
	 */
	public boolean initilize(Context context, String ignoredKey,
			String ignoredSecret, String key, String secret, String customPath) {
		appContext = context.getApplicationContext();
		CoreUtils.init(appContext);
		CpuInfoReader.readCpuAllInfo();
		if (CoreUtils.hasJellyBean()) {
			loadNativeLibs();
		}
		boolean chk = checkAuth(ignoredKey, ignoredSecret, key, secret,
				context.getPackageName());
		RecorderUtils.init(customPath);
		if (CoreUtils.hasKitKat()) {
			ExImageReader.native_init();
		}
		return chk;
	}

	public boolean initilize(Context context, String key, String secret,
			String customPath) {
		return initilize(context, null, null, key, secret, customPath);
	}

	/**
	 * Delegates to the three-argument check with key, secret and package name.
	 */
	private boolean checkAuth(String ignoredKey, String ignoredSecret, String key,
			String secret, String packageName) {
		return checkAuth(key, secret, packageName);
	}

	/**
	 * @param key
	 *            RdAuth的应用ID
	 * @param secret
	 *            RdAuth的应用密钥
	 * @param packageName
	 *            应用包名
	 * @return
	 */
	private boolean checkAuth(String key, String secret, String packageName) {
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
			Log.e("Manager->checkAuth", "appkey or appSecret is null");
			return false;
		}
		appKey = key;
		if (secret.length() > 32) {
			appSecret = secret.substring(0, 32);
		} else {
			appSecret = secret;
		}
		RdAuth.init(appContext, key, secret);
		try {
			Class.forName("okhttp3.OkHttpClient");
			LiveUtils.initApp(appContext, appKey, appSecret);
		} catch (Exception e) {
		}

		return true;

	}

	/**
	 * osdClass and osdBuilder are mutually exclusive: each register method clears the other before
	 * storing its own.
	 */
	private Class<?> osdClass;

	/****************************************************************************/
	/**
	 * 添加osd，水印
	 * 
	 * @param cls
	 */
	public void registerOSDBuilder(Class<?> cls) {
		// After osdBuilder is cleared, OSD is enabled on the view exactly when cls is non-null.
		osdBuilder = null;
		osdClass = cls;
		if (null != recorder) {
			if (null == osdClass && osdBuilder == null) {
				recorder.setOsdEnabled(false);
			} else {
				recorder.setOsdEnabled(true);
			}
		}
	}

	private OSDBuilder osdBuilder;

	public void registerOSD(OSDBuilder builder) {
		osdClass = null;
		osdBuilder = builder;

		if (null != recorder) {
			if (osdBuilder != null) {
				recorder.setOsdEnabled(true);
			} else {
				recorder.setOsdEnabled(false);
			}
		}
	}

	/**
	 * Requires a view as well as a registration; isRegistedOsd checks the registration only.
	 */
	public boolean isOsded() {
		if (null != osdClass && null != recorder) {
			return true;
		} else if (null != osdBuilder && null != recorder) {
			return true;
		}
		return false;
	}

	public boolean isRegistedOsd() {
		if (null != osdClass) {
			return true;
		} else if (null != osdBuilder) {
			return true;
		}
		return false;
	}

	/**
	 * A registered class is instantiated through its public (Context) constructor on every call,
	 * so each caller gets a new builder, and any reflection failure yields null; a registered
	 * instance is returned as is.
	 */
	OSDBuilder createOSDBuilder(Context context) {
		if (osdClass != null) {
			try {
				return (OSDBuilder) osdClass.getConstructor(Context.class)
						.newInstance(context);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else if (null != osdBuilder) {
			return osdBuilder;
		}
		return null;
	}

	OSDBuilder getOSDBuilder() {
		if (null != osdBuilder) {
			return osdBuilder;
		}
		return null;
	}

	@Deprecated
	public void setEncoderConfig(LiveConfig config) {
		if (null != config) {
			applyVideoConfig(config.getVideoWidth(), config.getVideoHeight(),
					config.getFrameRate(), config.getBitrate(),
					config.isEnableHW(), config.getKeyFrameTime());
			getConfig().setEnableFront(config.isFront());
			getConfig().setEnableBeautify(config.isEnableBeautify());
			getConfig().setEnableFrontMirror(config.isEnableFrontMirror());
			getConfig().setEnableAutoFocus(config.isEnableAutoFocus());
			getConfig().setEnableAutoFocusRecording(
					config.isEnableAutoFocusRecording());
		}
	}

	/**
	 * Copies the config into the shared helper and into a temporary one. The temporary helper's
	 * derived video settings supply output size, frame rate and bitrate to applyVideoConfig, which
	 * replaces the shared video settings, so the flags and audio parameters are applied again
	 * afterwards. The beautify level goes through setBeautifyLevel and is clamped, or ignored when
	 * unsupported.
	 */
	public void setEncoderConfig(RecorderConfig config) {
		if (null != config) {
			RecorderConfigHelper helper = new RecorderConfigHelper();
			getConfig().copyFrom(config);
			helper.copyFrom(config);
			CameraSettings settings = helper.getVideoConfig();
			applyVideoConfig(settings.getOutputWidth(), settings.getOutputHeight(),
					settings.getFrameRate(), settings.getBitrate(),
					config.isEnableHW(), config.getKeyFrameTime());
			getConfig().setEnableFront(config.isEnableFront());
			getConfig().setEnableBeautify(config.isEnableBeautify());
			getConfig().setEnableFrontMirror(config.isEnableFrontMirror());
			getConfig().setEnableAutoFocus(config.isEnableAutoFocus());
			getConfig().setEnableAutoFocusRecording(
					config.isEnableAutoFocusRecording());
			AudioConfig audio = helper.getAudioConfig();
			getConfig().setAudioEncodingParameters(audio.getNumChannels(),
					audio.getInSamplerate(), audio.getBitrate());
			setBeautifyLevel(config.getBeautifyLevel());
		}
	}

	/**
	 * Frame rate is capped at 30, so 60 becomes 30. On JB MR2 and later, a non-square output gets
	 * a 1280x720 preview on KitKat and later (640x480 otherwise), a square output gets 640x480,
	 * and the output keeps the requested size. Below JB MR2 the output is forced to the 640x480
	 * preview size.
	 */
	private void applyVideoConfig(int outWidth, int outHeight, int frameRate,
			int bitrate, boolean enableHW, int keyFrameTime) {
		CameraSettings settings = new CameraSettings();
		settings.setFrameRate(Math.min(30, frameRate));
		settings.setBitrate(bitrate);
		settings.setKeyFrameTime(keyFrameTime);
		if (CoreUtils.hasJELLY_BEAN_MR2()) {
			if (outHeight != outWidth) {
				if (CoreUtils.hasKitKat()) {
					settings.setPreviewSize(1280, 720);
				} else {
					settings.setPreviewSize(640, 480);
				}
			} else {
				settings.setPreviewSize(640, 480);
			}
			settings.setOutputSize(outWidth, outHeight);
		} else {
			settings.setPreviewSize(640, 480);
			settings.setOutputSize(settings.getPreviewWidth(),
					settings.getPreviewHeight());
		}
		encoderConfig.setVideoConfig(settings);
		// Hardware encoding is turned off when the key-frame interval is 0 and the device cannot
		// encode all key frames; otherwise it is on only when requested and the platform is JB MR2
		// or later.
		if (encoderConfig.getKeyFrameTime() == 0
				&& !DeviceSupportUtils.checkSupportAllKeyFrame()) {
			encoderConfig.setEnableHW(false);
		} else {
			encoderConfig.setEnableHW(CoreUtils.hasJELLY_BEAN_MR2() && enableHW);
		}
		// The new resolution is applied right away only to an idle texture view, never while
		// recording or preparing.
		if (null != recorder && !isRecording() && !isPreparing()
				&& recorder instanceof CameraTextureView) {
			recorder.changeResolution();
		}
	}

	/**
	 * @return 预览视频宽高及预览控件宽高
	 */
	public int[] getPreviewVideoViewSize() {
		if (null != recorder) {
			CameraSettings settings = recorder.getCaptureParameters();
			if (null != settings) {
				int w;
				int h;
				if (recorder.getCameraDisplayRotation() % 180 != 0) {
					w = settings.getPreviewHeight();
					h = settings.getPreviewWidth();
				} else {
					w = settings.getPreviewWidth();
					h = settings.getPreviewHeight();
				}
				return new int[] { w, h, recorder.getWidth(),
						recorder.getHeight() };
			}
		}
		return null;
	}

	/**
	 * Storing the URL first lets onReconnect and onOrientationChanged see that a push is in
	 * progress; the recorder is then started with path type 1.
	 */
	private void startLive(String url) {
		this.rtmpUrl = url;
		startPath(url);
	}

	/**
	 * Pauses only a running local recording that is not already paused; every other case returns
	 * -1.
	 */
	public int onPauseLocal() {
		if (localRecording && null != recorder && recorder.isRecording()
				&& !recorder.isPausing()) {
			return recorder.pauseRecord();
		}
		return -1;
	}

	public int onContinueLocal() {
		if (localRecording && null != recorder && recorder.isRecording()
				&& recorder.isPausing()) {
			return recorder.continueRecord();
		}
		return -1;
	}

	public static final double DEFAULT_RECORD_SPEED = 1;
	public static final String DEFAULT_AUDIOPATH = "";

	/**
	 * 开始录制.
	 * 
	 * @param path
	 *            本地视频路径、推流地址或uid
	 * @param title
	 *            直播的标题
	 */
	public void startRecord(String path, String title) {
		startRecord(path, title, title, DEFAULT_AUDIOPATH, 1);
	}

	/**
	 * 开始录制
	 * 
	 * @param path
	 *            本地视频路径(以"/"开头或以".mp4"结尾)、rtmp/rtsp推流地址或uid
	 * @param title
	 *            直播的标题
	 * @param content
	 *            直播的内容，为空时使用标题
	 * @param audioPath
	 *            本地录制时的声音路径
	 * @param speed
	 *            视频播放速度
	 */
	public void startRecord(String path, String title, String content,
			String audioPath, double speed) {
		LiveUtils.initDeviceinfo(appContext);
		resetLiveState();
		if (!TextUtils.isEmpty(path)) {
			if (path.startsWith("/") || path.endsWith(".mp4")) {
				startLocalRecord(path, audioPath, speed);
			} else if (path.startsWith("rtmp:")
					|| path.startsWith("rtsp:")) {
				/* 推送url直播 */
				int authReturn = RdAuth.enableLiveBase();
				// Base live permission is checked first and cloud permission only if it fails; the
				// error text depends on the base result, where 1 means expired and anything else
				// means not enabled.
				if (authReturn == 0
						|| RdAuth
								.enableLiveYun() == 0) {
					liveFromUrl = true;
					startLive(path);
				} else {
					if (null != callBack) {
						if (authReturn == 1) {
							callBack.onRecordFailed(-1, "Url直播功能已过期,请联系我们");
						} else {
							callBack.onRecordFailed(-1, "Url直播功能未开通,请联系我们");
						}
					}
				}

			} else {
				/* 推送uid直播 */
				int authReturn = RdAuth
						.enableLiveYun();
				if (authReturn == 0) {
					JSONObject data = new JSONObject();
					try {

						if (TextUtils.isEmpty(title)) {
							title = "未知";
						}
						CameraSettings param = getConfig()
								.getVideoConfig();
						data.put("title", title);
						data.put("content", TextUtils.isEmpty(content) ? title
								: content);
						data.put("encode", "1");
						/* 码率(kbps) */
						data.put("bitrate", param.getBitrate() / 1000);
						// Uses the real preview size when a view exists, else the configured
						// output size, sent as "width/height", for example "1280/720".
						Size size = null != recorder ? recorder.getPreviewSize()
								: new Size(param.getOutputWidth(), param.getOutputHeight());
						data.put("scale", size.width + "/" + size.height);
						data.put("uid", path);
						data.put("os", "2");
						data.put("device", LiveUtils.getDeviceInfo());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// A registration failure is only logged, so the address request is still sent.
					try {
						registerAppReceiver(appContext, rtmpReceiver,
								new IntentFilter(rtmpAction));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The address result comes back as a broadcast that rtmpReceiver passes to
					// onRtmpResult.
					RdAuth
							.getUidRtmp(data.toString());
				} else if (null != callBack) {
					if (authReturn == 1) {
						callBack.onRecordFailed(-1, "Uid直播功能已过期,请联系我们");
					} else {
						callBack.onRecordFailed(-1, "Uid直播功能未开通,请联系我们");
					}
				}

			}

		} else {
			Log.e("startRecord", "Invali local path or url");
		}

	}

	private final String rtmpAction = "thisrdjnirtmp推流地址";
	/**
	 * One-shot receiver: after the first matching intent it hands the payload to onRtmpResult and
	 * unregisters itself.
	 */
	private BroadcastReceiver rtmpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(rtmpAction)) {
				onRtmpResult(intent.getStringExtra("pushrtmpdata"));
				context.unregisterReceiver(rtmpReceiver);
			}
		}
	};
	private String rtmpUrl;

	/**
	 * @param data
	 *            获取推流地址的返回结果
	 */
	private void onRtmpResult(String data) {

		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				if (jsonObject.getInt("code") == 200) {
					jsonObject = jsonObject.getJSONObject("data");
					String liveId = jsonObject.getString("liveid");
					String rtmpUrl = jsonObject.getString("rtmpurl");
					// Marking a URL start makes the first begin event report onRecordBegin rather
					// than a reconnection.
					liveFromUrl = true;
					if (!TextUtils.isEmpty(rtmpUrl)
							&& rtmpUrl.startsWith("rtmp:///live/")) {
						chatRoomId = "";
						onHostError("获取推流地址失败,未绑定域名请联系管理员");
					} else {
						chatRoomId = jsonObject.getString("chatroomid");
						pushLive(rtmpUrl, liveId, autoShotThumb, null);
					}

				} else {
					pushLive(null, null, false, jsonObject
							.optString("message", ""));
				}
			} catch (JSONException e) {
				pushLive(null, null, false, e.getMessage());
			}
		}
	}

	/**
	 * 设置重连超时时间
	 * 
	 * @param timeout
	 */
	public void setReconnectionTimeOut(int timeout) {
		RecordTimeGuard.setTimeout(timeout);
	}

	/************************************** 重连 ****************************************/
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Makes the reconnect broadcast and the liveId reconnection report happen once per run of
	 * failures; set true by resetLiveState and by a -10 failure, false after a local start or
	 * finishLive.
	 */
	private boolean firstReconnect = true;
	private boolean liveActive = false;

	/**
	 * For a live push with a known URL, arms a 15-second force-exit timer, on the first attempt
	 * broadcasts the reconnect notice and reports liveId, and pushes the same URL again without a
	 * thumbnail. For a local recording or a missing URL it reports -22 instead.
	 */
	void onReconnect() {
		mainHandler.removeCallbacks(forceExitTask);
		liveFromUrl = false;
		if (!liveActive) {
			liveActive = true;
		}
		if (!localRecording && !TextUtils
				.isEmpty(rtmpUrl)) {
			shotPending = false;
			// If no begin, failure, error, camera or reconnection event cancels it within 15 s and
			// nothing is recording, forceExitTask stops everything and reports -7.
			mainHandler.postDelayed(forceExitTask, 15 * 1000);
			if (firstReconnect) {
				firstReconnect = false;
				if (null != callBack && null != appContext) {
					appContext.sendBroadcast(RecordBroadcast
							.createReconnectIntent("准备重连!"));
				}
				if (!TextUtils.isEmpty(liveId)) {
					LiveUtils.setReconnection(liveId);
				}
			}
			pushLive(rtmpUrl, liveId, false, null);
		} else {
			if (null != callBack && null != appContext) {
				sendLiveResult(-22, "重连失败!");
			}
		}
	}

	/**
	 * @param url
	 * @param liveid
	 * @param pendingScreenShot
	 *            是否进行截图
	 * @param message
	 *            推流地址为空时的错误信息
	 */
	private void pushLive(String url, String liveid, boolean pendingScreenShot,
			String message) {
		this.rtmpUrl = url;
		if (!TextUtils.isEmpty(rtmpUrl)) {
			shotPending = pendingScreenShot;
			this.liveId = liveid;
			startHeartbeat();
			startLive(rtmpUrl);
			liveActive = true;
		} else {
			liveId = "";
			if (null != callBack && null != appContext) {
				sendLiveResult(-24,
						TextUtils.isEmpty(message) ? "推流地址异常！"
								: message);
			}
		}
	}

	/**
	 * @param msg
	 */
	private void onHostError(String msg) {
		// Clears the push URL and live id before reporting -27, so nothing from the rejected
		// address remains for a reconnect.
		rtmpUrl = "";
		VideoConfig.writeLog("startLiveByJniHostError--->" + liveId + "---" + msg
				+ "--->" + rtmpUrl);
		liveId = "";
		if (null != callBack && null != appContext) {
			sendLiveResult(-27, msg);
		}
	}

	/**
	 * @param state
	 * @param msg
	 */
	private void sendLiveResult(int state, String msg) {
		liveActive = false;
		if (null != callBack && null != appContext) {
			Intent intent = RecordBroadcast.createResultIntent(0, 1);

			intent.putExtra("result", state);
			intent.putExtra("result_info", msg);
			appContext.sendBroadcast(intent);
		}
	}

	/**
	 * Runs at the start of every startRecord so flags, ids and URLs from an earlier session do not
	 * carry over.
	 */
	private void resetLiveState() {
		localRecording = false;
		shotPending = false;
		liveId = null;
		rtmpUrl = null;
		firstReconnect = true;
		liveActive = false;
		liveFromUrl = false;
		chatRoomId = null;
	}

	/**
	 * @param videoPath
	 * @param audioPath
	 * @param speed
	 */
	private void startLocalRecord(String videoPath, String audioPath, double speed) {
		localRecording = true;
		liveId = null;
		liveFromUrl = false;
		firstReconnect = false;
		startRecorder(2, videoPath, audioPath, speed);
	}

	/**
	 * @param localPath
	 */
	private void startPath(String localPath) {
		startRecorder(1, localPath, "", 1);
	}

	/**
	 * @param pathType
	 *            1 推流 2 录制本地
	 * @param videoPath
	 * @param audioPath
	 * @param speed
	 */
	private void startRecorder(int pathType, String videoPath, String audioPath,
			double speed) {
		if (sourceType == RecorderCore.RECORDER_SOURCE_TYPE_CAMERA && this.recorder != null) {
			try {
				if (null == audioPath) {
					audioPath = "";
				}
				this.recorder.startRecording(pathType, videoPath, audioPath, speed);
			} catch (RecorderStateException exception) {
				handleStateException(exception);
			} catch (Exception exception) {
				VideoConfig.writeThrowable(exception);
			}

		} else {
			if (sourceType == RecorderCore.RECORDER_SOURCE_TYPE_CUSTOM && customSource != null) {
				try {
					customSource.startRecord(pathType, videoPath, audioPath, speed);
				} catch (RecorderStateException exception) {
					exception.printStackTrace();
					handleStateException(exception);
				}
			}
		}
	}

	/**
	 * Broadcasts the exception's result code and message when a callback exists and always logs
	 * the throwable.
	 */
	void handleStateException(RecorderStateException exception) {
		if (null != exception) {
			if (null != callBack) {
				sendLiveResult(exception.getResult(), exception.getMessage());
			}
			VideoConfig.writeThrowable(exception);
		}
	}

	/**
	 * 是否开启静音模式
	 * 
	 * @param mute
	 */
	public void setMute(boolean mute) {
		if (null != recorder) {
			recorder.setAudioMuted(mute);
		}
	}

	public boolean isMute() {
		if (null != recorder) {
			return recorder.isAudioMuted();
		}
		return false;
	}

	/**
	 * 暂停录制
	 * 
	 * @return
	 */
	public boolean pauseRecording() {
		// stopFlag false makes finishLive mark the live session as pausing and keep liveId and
		// rtmpUrl for a later resume, while the recording itself is still cancelled.
		return stopRecording(false, false);
	}

	/**
	 * @param stopFlag
	 *            是否为停止
	 * @param fromTask
	 *            是否来自任务结束
	 * @return
	 */
	private boolean stopRecording(boolean stopFlag, boolean fromTask) {
		if (sourceType == RecorderCore.RECORDER_SOURCE_TYPE_CAMERA && null != recorder) {
			finishLive(stopFlag);
			if (isRecording() || isPreparing()) {
				return recorder.cancelRecording();
			} else {
				if (fromTask) {
					if (null != callBack) {
						callBack.onRecordFailed(-7, "直播连接超时!");
					}
				}
				return false;
			}
		} else if (sourceType == RecorderCore.RECORDER_SOURCE_TYPE_CUSTOM && null != customSource) {
			return customSource.stopRecord();
		}
		return false;
	}

	/**
	 * shotPending is true only while a thumbnail shot for the current push is still due;
	 * autoShotThumb decides whether uid pushes request one.
	 */
	private boolean shotPending = false;
	boolean autoShotThumb = true;

	/**
	 * 自动截图
	 * 
	 * @param pending
	 */
	public void onAutoShotThumb(boolean pending) {
		this.autoShotThumb = pending;

	}

	boolean localRecording = false;
	boolean liveFromUrl = false;
	String chatRoomId = null;

	/**
	 * Reports the timeout in seconds (a 30000 timeout prints 30) and then ends the live session
	 * for good.
	 */
	void onReconnectTimeout() {
		sendMessage(
				"reconnect timeout,"
						+ (RecordTimeGuard.getTimeout() / 1000)
						+ "second!");
		finishLive(true);
	}

	private void startHeartbeat() {
		mainHandler.postDelayed(heartbeatTask, 10 * 1000);
	}

	/**
	 * Always cancels the heartbeat. keepStop true reports the end, clears the saved state and all
	 * ids; false only reports pausing and keeps the ids so the push can resume.
	 */
	private void finishLive(boolean keepStop) {
		mainHandler.removeCallbacks(heartbeatTask);
		liveActive = false;
		firstReconnect = false;
		if (keepStop) {
			LiveUtils.setLiveEnd(liveId);
			saveLiveState(appContext, "", "");
			liveId = "";
			rtmpUrl = "";
			chatRoomId = null;
		} else {
			LiveUtils.setLivePausing(liveId);
		}
	}

	/**
	 * While the session is active or recording, it reports liveId every 60 s for live pushes. It
	 * removes itself before reposting so at most one copy is queued, and it stops rescheduling
	 * once neither condition holds.
	 */
	private Runnable heartbeatTask = new Runnable() {
		@Override
		public void run() {
			if (liveActive || isRecording()) {
				if (!localRecording && !TextUtils
						.isEmpty(liveId)) {
					LiveUtils.setReconnection(liveId);
				}
				mainHandler.removeCallbacks(this);
				mainHandler.postDelayed(heartbeatTask, 60 * 1000);
			} else {
				mainHandler.removeCallbacks(this);
			}
		}
	};

	/**
	 * Acts only when nothing is recording; stopRecording(true, true) then ends the session and
	 * reports the -7 timeout.
	 */
	private Runnable forceExitTask = new Runnable() {
		@Override
		public void run() {
			if (!isRecording()) {
				liveActive = false;
				VideoConfig.writeLog(this.toString() + "onForcedExitRunnable--"
						+ liveActive + isRecording());
				stopRecording(true, true);
			}
		}
	};

	/**
	 * Uses whichever source sourceType selects; false when unprepared or when that source is
	 * missing.
	 */
	public boolean isRecording() {
		if (sourceType == RecorderCore.RECORDER_SOURCE_TYPE_CAMERA && null != recorder) {
			return recorder.isRecording();
		} else if (sourceType == RecorderCore.RECORDER_SOURCE_TYPE_CUSTOM && null != customSource) {
			return customSource.isRecording();
		}
		return false;
	}

	/**
	 * Only the camera view has a preparing state; false without one.
	 */
	public boolean isPreparing() {
		if (null != recorder) {
			return recorder.isPreparing();
		}
		return false;
	}

	void sendMessage(String msg) {
		if (null != callBack && null != appContext) {
			appContext.sendBroadcast(RecordBroadcast.createMessageIntent(msg));
		}
	}

	RecorderConfigHelper getConfig() {
		if (null == encoderConfig) {
			this.encoderConfig = new RecorderConfigHelper();
		}
		return encoderConfig;
	}

	private static final String RDRECORDER = "RdBase";
	private static final String RdVECore = "RdVECore";
	private static final String RDLIVE = "LiveRecorder";

	/**
	 * Loads the three libraries in order in one try block, so a failure stops the remaining loads
	 * and is only logged.
	 */
	private void loadNativeLibs() {
		try {
			System.loadLibrary(RDRECORDER);
			System.loadLibrary(RdVECore);
			System.loadLibrary(RDLIVE);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Seconds to wait for an upload packet; the getter below converts it.
	 */
	private int uploadPacketTimeout = 5;
	private String anchorLeaveImgPath;

	/**
	 * @return 上传超时(微秒), 取值1至30秒
	 */
	int getUploadPacketTimeout() {
		// Clamps to 1..30 seconds and converts to microseconds: 5 gives 5000000, 0 gives 1000000,
		// and 45 gives 30000000.
		return Math.min(30, Math.max(uploadPacketTimeout, 1)) * 1000 * 1000;
	}

	public void setApiLiveSetRtmpUploadPacketTimeout(int time) {
		uploadPacketTimeout = time;
	}

	public void cameraAutoFocus() {
		if (null != recorder) {
			recorder.focusCenter();
		}
	}

	public void cameraFocus(int x, int y) {
		if (null != recorder) {
			recorder.focusAt(x, y);
		}
	}

	/**
	 * Stores the path and returns 1 in every case.
	 */
	public int setAnchorLeaveImgPath(String path) {
		anchorLeaveImgPath = path;
		return 1;
	}

	private RelativeLayout container;
	private boolean receiverRegistered = false;

	/**
	 * The flag is cleared before unregistering, so a failed call is not retried; exceptions are
	 * swallowed. A container is required because the application context is taken from it.
	 */
	public void unRegisterReceiver() {
		if (null != container && receiverRegistered) {
			try {
				receiverRegistered = false;
				container.getContext().getApplicationContext()
						.unregisterReceiver(recorderListener);
				LogUtil.i(TAG, "unRegisterReceiver");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/** 自定义推流 */
	private CustomSourceRecorder customSource;

	/**
	 * 立即退出录制 后台退出后如需重新开始需要重新初始化 并启动录制
	 */
	@Deprecated
	public void onDestroy(Context context) {
		onDestroy();
	}

	/**
	 * 退出录制 后台退出后如需重新开始需要重新初始化 并启动录制
	 */
	public void onDestroy() {
		try {
			sourceType = -1;
			previewFrameEnabled = false;

			previewCallBack = null;
			textureCallBack = null;
			unRegisterReceiver();
			callBack = null;
			receiverRegistered = false;
			if (null != customSource) {
				customSource.recycle();
				customSource = null;
			}
			if (null != recorder) {
				recorder.release();
				recorder = null;
			}
			finishLive(true);
			osdClass = null;
			osdBuilder = null;
			FlashModeHolder.setFlashMode(null);
			FlashModeHolder.clear();
			if (null != container) {
				container.removeAllViews();
				container = null;
			}
			resetCameraTarget();
			if (null != players) {
				players.clear();
				players = null;
			}
			if (null != playerArray) {
				playerArray = null;
			}
			recorderListener = null;
			LogUtil.i(TAG, "onExit_over");
			if (null != showRects) {
				showRects = null;
			}
			mixEncode = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		System.runFinalization();
	}

	/**
	 * 截图
	 * 
	 * @param externalPublic
	 *            true 公共目录 ，否则为应用程序目录
	 * @param imagePath
	 *            截图保存的文件路径
	 * @param width
	 *            宽
	 * @param height
	 *            高
	 * @param quality
	 *            JPEG质量
	 */
	public void screenshot(boolean externalPublic, String imagePath,
			int width, int height, int quality) {
		if (null != recorder && !recorder.isCapturePending()) {
			try {
				takeScreenshot(externalPublic, imagePath, width, height, quality, true);
			} catch (RemoteException e) {
				appContext.sendBroadcast(RecordBroadcast.createCaptureIntent(-20, "截图失败"));
			}

		}
	}

	/**
	 * Holding the view's lock sets the output path, the pending flag and the capture parameters
	 * together. The pending flag is set before takePhoto so a second request is rejected.
	 * externalPublic is also passed to setFocusing and, when true, triggers a center focus before
	 * the shot.
	 */
	private void takeScreenshot(boolean externalPublic, String imagePath, int width,
			int height, int quality, boolean rotated) throws RemoteException {
		if (null != recorder) {
			if (recorder.isCapturePending()) {
				throw new RecorderStateException("正在截图中...");
			}
			synchronized (recorder) {
				recorder.setFocusing(externalPublic);
				recorder.setOutputPath(imagePath);
				recorder.captureState.setPending(true);

				recorder.setCaptureParameters(width, height, quality, rotated);
				if (externalPublic) {
					recorder.focusCenter();
				}
				recorder.takePhoto();
			}
		}

	}

	/**
	 * 广播本地录制的异常结果
	 */
	void sendRecordException(Context context, int type, RecorderStateException exception) {
		if (null != exception) {
			if (exception.getResult() == -2) {
				context.sendBroadcast(RecordBroadcast
						.createErrorIntent(exception.getMessage()));
			} else {
				Intent intent = RecordBroadcast.createLocalResultIntent();
				intent.putExtra("recorderSourceType", type);
				intent.putExtra("result", exception.getResult());
				intent.putExtra("result_info", exception.getMessage());
				context.sendBroadcast(intent);
			}

		}

	}

	/**
	 * Posts to the main thread and checks callBack again when the post runs, because onDestroy may
	 * have cleared it in between.
	 */
	void notifyPrepared(final int state, final String errorInfo) {
		if (null != callBack && mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (null != callBack) {
						callBack.onPrepared(state, errorInfo);
					}
				}
			});
		}
	}

	/**
	 * @param path
	 *            文件路径
	 */
	public void onUploadPic(String path) {
		if (TextUtils.isEmpty(liveId))
			return;
		File f = new File(path);
		if (f.exists()) {
			if (f.length() == 0) {
				f.delete();
			} else {
				doUploadpic(path);
			}
		}
	}

	public String getLiveId() {
		return liveId;
	}

	public String getLivingRtmp() {
		return rtmpUrl;
	}

	/**
	 * 重新开始直播
	 * 
	 * @param liveid
	 * @param pushUrl
	 */
	private void restartLive(String liveid, String pushUrl) {
		RecordTimeGuard.reset();
		pushLive(pushUrl, liveid, false, null);
	}

	private final String prefsName = "livingConfig";
	private final String liveIdKey = "liveidstr";
	private final String rtmpKey = "rtmpstr";
	private IAnchor anchor;
	private String liveId;

	/**
	 * 保存直播状态
	 */
	public void onSaveInstanceState(Context context) {
		saveLiveState(context, liveId, rtmpUrl);
	}

	/**
	 * log out
	 */
	public void onClearData(Context context) {
		LiveUtils.setLiveEnd(liveId);
		liveId = "";
		rtmpUrl = "";
		saveLiveState(context, "", "");
	}

	/**
	 * get CurProcessName
	 * 
	 * @return
	 */
	public String getCurProcessName() {
		return "-pId:" + android.os.Process.myPid() + "-";
	}

	public void registerAnchor(IAnchor anchor) {
		this.anchor = anchor;
	}

	/**
	 * Uses the given context and falls back to the application context; without either nothing is
	 * written. commit writes synchronously.
	 */
	private void saveLiveState(Context context, String liveId, String pushUrl) {
		SharedPreferences sp = null;
		if (null != context)
			sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		else if (null != appContext)
			sp = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor spEdit = sp.edit();
			spEdit.putString(liveIdKey, liveId);
			spEdit.putString(rtmpKey, pushUrl);
			spEdit.commit();
		}
	}

	/**
	 * 恢复保存的直播状态并重新推流
	 */
	public boolean onRestoreInstanceState(Context context) {
		if (null != context) {
			SharedPreferences sp = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			String liveId = sp.getString(liveIdKey, "");
			String livePushUrl = sp.getString(rtmpKey, "");
			saveLiveState(context, "", "");
			boolean living = !TextUtils
					.isEmpty(livePushUrl);
			if (living) {
				restartLive(liveId, livePushUrl);
			}
			return living;
		}
		return false;
	}

	/**
	 * True only when nothing is recording and a push URL is still saved, which is what a paused or
	 * interrupted push leaves behind.
	 */
	public boolean isLivePausing(Context context) {
		if (null != context) {
			if (!isRecording()) {
				SharedPreferences sp = context.getSharedPreferences(prefsName,
						Context.MODE_PRIVATE);
				String livePushUrl = sp.getString(rtmpKey, "");

				if (!TextUtils
						.isEmpty(livePushUrl)) {
					return true;
				}
			}

		}
		return false;
	}

	public boolean isPausing() {
		if (null != recorder) {
			return recorder.isPausing();
		}
		return false;
	}

	@Deprecated
	public boolean isPasuing() {
		return isPausing();
	}

	boolean mixEncode = false;

	/**
	 * 开启同屏
	 * 
	 * @param b
	 * @return
	 */
	public boolean enableMixEncode(boolean b) {
		// Stores the flag and returns true in every case; onDestroy resets it.
		mixEncode = b;
		return true;
	}

	/**
	 * 上传截图
	 */
	public void doUploadpic(String picPath) {

		LiveUtils.getuploadpath(
				new AsyncHttpResponseHandler(Looper.getMainLooper()) {

					@Override
					public void onSuccess(String response) {
						try {
							JSONObject json = new JSONObject(response);
							if (null != json
									&& json.getInt("code") == 200) {
								json = json.getJSONObject("data");
								final String uploadpath = json
										.getString("path");
								ThreadPoolUtils.execute(new Runnable() {
									@Override
									public void run() {
										final String back = LiveUtils
												.postFile(uploadpath,
														picPath, liveId);
										if (!TextUtils.isEmpty(back)) {
											new File(picPath).delete();
										}
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, liveId);
	}

	/**
	 * 获取当前直播的用户信息
	 */
	public void getLivingUid(AsyncHttpResponseHandler handler, String uid) {
		LiveUtils.getUserinfo(handler, uid);
	}

	/**
	 * Creates the shared instance lazily on first call and returns the same one afterwards.
	 */
	public static RecorderManager getInstance() {
		if (null == instance) {
			instance = new RecorderManager();
		}
		return instance;
	}

	private static RecorderManager instance;

	/**
	 * 在预览控件线程中分发录制状态
	 * 
	 * @param time
	 * @param value
	 */
	void postRecordStatus(int time, int value) {
		recorder.post(new Runnable() {
			@Override
			public void run() {
				if (null != recorderListener) {
					recorderListener.onRecordStatus(appContext, time,
							value);
				}
			}
		});

	}

	/****************************/
	public boolean enableDeviceLowBeautify(boolean newLow) {
		if (isSupportBeautify() && getConfig().isEnableBeautify()) {
			getConfig().setEnableLowBeautify(newLow);
			if(null==recorder){
				return true;
			}
			if (recorder instanceof CameraTextureView) {
				if (!recorder.isRecording()) {
					recorder.changeResolution();
					return true;
				}else{
					LogUtil.e("setDeviceLevel", "直播中,无法切换分辨率");
				}
			}
			
		}
		return false;

	}

	public boolean isDeviceLowBeautifyEnabled() {
		return getConfig().isEnableLowBeautify();
	}

	/**
	 * 创建摄像头采集接口
	 * 
	 * @return
	 */
	public ICameraPreviewer createCameraPreviewer() {
		if (CoreUtils.hasJELLY_BEAN_MR2()) {
			return new CameraPreviewer();
		}
		return null;
	}

	/**
	 * 使用自定义采集源
	 * 
	 * @param context
	 * @return 已使用摄像头采集时返回null
	 */
	public IRecorderSourceCustom setCustomSourceAndPrepare(Context context) {
		if (sourceType != -1 && sourceType != RecorderCore.RECORDER_SOURCE_TYPE_CUSTOM) {
			notifyPrepared(-202, null);
			return null;
		}
		boolean firstPrepare = sourceType == -1;
		sourceType = RecorderCore.RECORDER_SOURCE_TYPE_CUSTOM;
		try {
			if (null == customSource) {
				customSource = new CustomSourceRecorder(context);
			}
			return customSource;
		} finally {
			if (firstPrepare) {
				notifyPrepared(1, null);
			}
		}
	}

	private AudioFilter audioFilter = null;

	AudioFilter getAudioFilter() {
		return audioFilter;
	}

	/**
	 * {@link #enableMixAudio(boolean)}
	 * 
	 * @param filter
	 */
	public void setAudioFilter(AudioFilter filter) {
		this.audioFilter = filter;

		if (null != recorder) {
			recorder.setAudioFilter(audioFilter);
		}
	}

	private int audioNsLevel = -1;

	/**
	 * 设置降噪等级
	 * 
	 * @param level
	 */
	public boolean setAudioNsLevel(int level) {
		this.audioNsLevel = level;
		if (null != recorder) {
			return recorder.setAudioNsLevel(this.audioNsLevel);
		}
		return false;
	}

	int getAudioNsLevel() {
		return audioNsLevel;
	}

	/**
	 * colorEffectsByName maps filter id to LUT path; colorEffectsById maps the path's hashCode to
	 * its id so re-registering a path returns the existing id.
	 */
	private LinkedHashMap<String, String> colorEffectsByName = new LinkedHashMap<String, String>();
	private SparseArray<String> colorEffectsById = new SparseArray();

	Map<String, String> getColorEffects() {
		return colorEffectsByName;
	}

	/**
	 * 创建色彩滤镜
	 * 
	 * @param context
	 * @param pngLutPath
	 *            1. asset://xxx.png，2. /xxx/xxx.png
	 * @return 滤镜Id, 失败时为null
	 */
	public String registerColorEffect(Context context, String pngLutPath) {
		InputStream is = null;
		try {
			if (TextUtils.isEmpty(pngLutPath))
				return null;
			if (!TextUtils.isEmpty(colorEffectsById.get(pngLutPath.hashCode()))) {
				return colorEffectsById.get(pngLutPath.hashCode());
			}

			if (pngLutPath.startsWith("asset://") && null != context) {
				String assetPath;
				if (pngLutPath.startsWith("asset:///")) {
					assetPath = pngLutPath.replace("asset:///", "");
				} else {
					assetPath = pngLutPath.replace("asset://", "");
				}
				is = context.getAssets().open(assetPath);
			} else {

				is = new FileInputStream(pngLutPath);
			}

			int read = is.available();
			if (read > 0) {
				String key = String.valueOf(RecorderCore.CUSTOM_ACV_FILTER_ID_START + colorEffectsByName.size());
				colorEffectsByName.put(key, pngLutPath);
				colorEffectsById.put(pngLutPath.hashCode(), key);
				return key;
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return null;

	}

	/**
	 * 移除色彩滤镜
	 * 
	 * @param filterId
	 * @return
	 */
	public boolean unregisterColorEffect(String filterId) {

		if (!TextUtils.isEmpty(filterId)
				&& colorEffectsByName.containsKey(filterId)) {
			String clut = colorEffectsByName.get(filterId);
			colorEffectsByName.remove(filterId);
			if (!TextUtils.isEmpty(clut)) {
				colorEffectsById.remove(clut.hashCode());
			}
			return true;
		}
		return false;
	}

	public boolean unregisterAllColorEffect() {
		colorEffectsByName.clear();
		colorEffectsById.clear();
		return true;
	}

	RectF cameraTarget = null;
	float cameraTargetOffset = 0.0f;

	/**
	 * Only rectangles with positive width and height are kept; the stored RectF holds left, top,
	 * width and height in its four fields, so (10, 20, 110, 220) is stored as (10, 20, 100, 200).
	 * A texture view then refreshes its renderer to use it.
	 */
	public void setCameraTarget(RectF rectF) {
		if (null != rectF && rectF.width() > 0 && rectF.height() > 0) {
			cameraTarget = new RectF();
			cameraTarget.set(rectF.left, rectF.top, rectF.width(), rectF.height());
		} else {
			cameraTarget = null;
		}
		if (null != recorder && recorder instanceof CameraTextureView) {
			((CameraTextureView) recorder).refreshRenderer();
		}

	}

	private void resetCameraTarget() {
		cameraTarget = null;
		cameraTargetOffset = 0.0f;
	}

	/**
	 * 设置offsetY
	 * 
	 * @param offsetY
	 */
	public void setCameraTargetOffset(float offsetY) {
		cameraTargetOffset = offsetY;
	}

	float[] showRects = null;

	/**
	 * Flattens rectangles into four floats each in left, top, right, bottom order; null or empty
	 * rectangles leave zeros in their slots so later indexes stay aligned, and two rectangles give
	 * eight values. A null list clears the array. Returns true in every case.
	 */
	public boolean setShowList(ArrayList<RectF> list) {
		int len;
		if (null != list) {
			len = list.size();
			showRects = new float[len * 4];
			for (int i = 0; i < len; i++) {
				RectF rect = list.get(i);
				if (null != rect && !rect.isEmpty()) {
					showRects[0 + (i * 4)] = rect.left;
					showRects[1 + (i * 4)] = rect.top;
					showRects[2 + (i * 4)] = rect.right;
					showRects[3 + (i * 4)] = rect.bottom;
				}

			}
		} else {
			showRects = null;
		}
		return true;
	}

	/**
	 * The exposure getters return 0 and the setter returns false when there is no view.
	 */
	public int getMinExposureCompensation() {
		if (null != recorder) {
			return recorder.getMinExposureCompensation();
		}
		return 0;
	}

	public int getMaxExposureCompensation() {
		if (null != recorder) {
			return recorder.getMaxExposureCompensation();
		}
		return 0;
	}

	public boolean setExposureCompensation(int value) {
		if (null != recorder) {
			return recorder.setExposureCompensation(value);
		}
		return false;
	}

	public int getExposureCompensation() {
		if (null != recorder) {
			return recorder.getExposureCompensation();
		}
		return 0;
	}

	public void setCameraZoomHandler(ICameraZoomHandler handler) {
		if (recorder != null) {
			recorder.setZoomHandler(handler);
		}
	}

	/**
	 * 是否为前置摄像头
	 * 
	 * @return
	 */
	public boolean isFaceFront() {
		if (null != recorder) {
			return recorder.isFaceFront();
		}
		return false;
	}

	/**
	 * 获取闪光灯模式
	 * 
	 * @return
	 */
	public boolean getFlashMode() {
		if (null != recorder) {
			return recorder.isFlashTorchOn();
		}
		return false;
	}

	/**
	 * 设置闪光灯模式
	 * 
	 * @param bool
	 * @return
	 */
	public boolean setFlashMode(boolean bool) {
		if (null != recorder) {
			return recorder.setFlashTorch(bool);
		}
		return false;
	}

	/**
	 * 获得支持的滤镜效果
	 * 
	 * @return
	 */
	public List<String> getSupportedColorEffects() {
		// null without a view, otherwise the filter names the view reports.
		if (recorder == null) {
			return null;
		}
		return recorder.getFilterNames();
	}

	/**
	 * 设置滤镜
	 * 
	 * @param color
	 */
	public void setColorEffect(String color) {
		if (null != recorder) {
			recorder.setColorEffect(color);
		}
	}

	/**
	 * Blends from one filter id to another with the given alpha; only a texture view supports it,
	 * and other cases are ignored.
	 */
	public void setColorEffect(int fromFilterId, int toFilterId, double alpha) {
		if (null != recorder && recorder instanceof CameraTextureView) {
			((CameraTextureView) recorder).setFilterMix(fromFilterId, toFilterId,
					alpha);
		}
	}
}
