/*
 * Static helpers for the android.hardware.Camera API. They clamp exposure, choose a preview fps
 * range and a preview size from the supported lists, and turn display and sensor angles into 0,
 * 90, 180 or 270.
 */
package com.rd.recorder.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/** 摄像头参数工具 */
public class ParamUtils {
	/** values中是否包含value, values为null时返回false */
	public static boolean containsValue(String value, List<String> values) {
		return null != values && values.contains(value);
	}

	/** 将曝光补偿限制在摄像头支持的范围内并应用到摄像头 */
	public static void setExposure(Camera camera, int value) {
		Camera.Parameters params = camera.getParameters();
		int min = params.getMinExposureCompensation();
		int max = params.getMaxExposureCompensation();
		// Example: with a supported range of -6..6, a request of 9 becomes 6 and -9 becomes -6.
		params.setExposureCompensation(Math.max(min, Math.min(max, value)));
		camera.setParameters(params);
	}

	/** 设置预览帧率范围(fps为千分之一帧, 如30000): 优先上限等于fps的范围, 否则包含fps且上限最大的范围 */
	public static void setPreviewFpsRange(Camera.Parameters params, int fps) {
		List<int[]> ranges = params.getSupportedPreviewFpsRange();
		if (null == ranges || ranges.isEmpty()) {
			return;
		}
		int[] best = null;
		// An exact upper bound wins, and the first such range in list order is taken.
		for (int[] range : ranges) {
			if (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == fps) {
				best = range;
				break;
			}
		}
		if (null == best) {
			// Fallback: any range that contains fps, preferring the highest upper bound. If no
			// range contains it, the parameters are left unchanged.
			for (int[] range : ranges) {
				if (range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] <= fps
						&& fps <= range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
						&& (null == best || range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] > best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])) {
					best = range;
				}
			}
		}
		if (null != best) {
			params.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
					best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
		}
	}

	/** 就地将size调整为支持的尺寸: 完全匹配不变, 否则取同宽高比中面积最接近的, 再否则取面积最接近的 */
	public static void adjustSize(Camera.Size size, List<Camera.Size> supported) {
		if (null == supported || supported.isEmpty()) {
			return;
		}
		long area = (long) size.width * size.height;
		Camera.Size sameRatio = null;
		Camera.Size nearest = null;
		for (Camera.Size s : supported) {
			if (s.width == size.width && s.height == size.height) {
				return;
			}
			long diff = Math.abs((long) s.width * s.height - area);
			// Equal ratios are tested by cross-multiplying in long, and on equal area differences
			// the earlier size is kept. Example: 1280x720 against 1920x1080, 640x480 and 960x540
			// picks 960x540, which is 403200 away in area against 1152000 for 1920x1080.
			if ((long) s.width * size.height == (long) size.width * s.height
					&& (null == sameRatio || diff < Math.abs((long) sameRatio.width * sameRatio.height - area))) {
				sameRatio = s;
			}
			if (null == nearest || diff < Math.abs((long) nearest.width * nearest.height - area)) {
				nearest = s;
			}
		}
		Camera.Size result = null != sameRatio ? sameRatio : nearest;
		size.width = result.width;
		size.height = result.height;
	}

	/** 摄像头的显示方向(用于 Camera.setDisplayOrientation) */
	public static int getRotationOffset(Context context, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = getDisplayRotation(context);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front cameras are mirrored, so the angles are added and then negated: sensor 270 at
			// display 90 gives (270+90)%360 = 0, then 0. Back cameras subtract: sensor 90 at
			// display 0 gives 90.
			int result = (info.orientation + degrees) % 360;
			return (360 - result) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	/** 将方向传感器读数(0..359)归为0/90/180/270; lastRotation为-1时取最近值, 否则偏离超过55度才切换 */
	public static int computeRotation(int orientation, int lastRotation) {
		if (-1 != lastRotation) {
			int dist = Math.abs(orientation - lastRotation);
			dist = Math.min(dist, 360 - dist);
			// Example: last 90 and reading 140 are 50 apart, within 55, so 90 stays. At 150 the
			// distance is 60, which switches to (150+45)/90*90 = 180. Distance wraps, so 350 and 0
			// are 10 apart.
			if (dist <= 45 + 10) {
				return lastRotation;
			}
		}
		// Rounds to the nearest quarter turn; 350 rounds to 360, which the modulo turns into 0.
		return ((orientation + 45) / 90 * 90) % 360;
	}

	/** 默认显示屏的旋转角度(0/90/180/270) */
	public static int getDisplayRotation(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		switch (wm.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}
}
