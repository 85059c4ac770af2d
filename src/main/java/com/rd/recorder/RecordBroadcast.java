/*
 * Packs recorder events into broadcast Intents and unpacks them into abstract callbacks. Each
 * static factory builds an Intent with the shared ACTION, a kind number and that kind's extras. A
 * subclass registered for ACTION gets them in onReceive, which checks the action, switches on the
 * kind, reads the extras with defaults and calls the matching callback. Most extra keys are
 * private, so senders go through the factories and add only the result extras that
 * createResultIntent and createLocalResultIntent leave to the caller.
 */
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 录制消息广播：由静态工厂方法创建消息，onReceive 按消息种类分发到回调
 */
abstract class RecordBroadcast extends BroadcastReceiver {
	/** 广播 action */
	static final String ACTION = "com.rd.recorder.RECORDER_MESSAGE";

	/** 消息种类 extra */
	static final String EXTRA_KIND = "message_kind";

	/**
	 * Kinds start at 1, so an Intent without the kind extra reads as 0 and falls to the default
	 * branch.
	 */
	private static final int KIND_STOP = 1;
	private static final int KIND_RESULT = 2;
	private static final int KIND_LOCAL_RESULT = 3;
	private static final int KIND_ERROR = 4;
	private static final int KIND_RECONNECT = 5;
	private static final int KIND_MESSAGE = 6;
	private static final int KIND_CAPTURE = 7;

	private static final String EXTRA_RECORD_ID = "recordId";
	private static final String EXTRA_RECORD_TYPE = "recordType";
	private static final String EXTRA_STOP_CODE = "stopCode";
	private static final String EXTRA_EXTRA_INFO = "extraInfo";
	private static final String EXTRA_RESULT = "result";
	private static final String EXTRA_RESULT_INFO = "result_info";
	private static final String EXTRA_MESSAGE = "message";
	private static final String EXTRA_CODE = "code";
	private static final String EXTRA_PATH = "path";

	private static Intent createIntent(int kind) {
		Intent intent = new Intent(ACTION);
		intent.putExtra(EXTRA_KIND, kind);
		return intent;
	}

	/** 录制结束 */
	static Intent createStopIntent(int recordId, int recordType, int stopCode, String extraInfo) {
		Intent intent = createIntent(KIND_STOP);
		intent.putExtra(EXTRA_RECORD_ID, recordId);
		intent.putExtra(EXTRA_RECORD_TYPE, recordType);
		intent.putExtra(EXTRA_STOP_CODE, stopCode);
		intent.putExtra(EXTRA_EXTRA_INFO, extraInfo);
		return intent;
	}

	/** 录制结果，调用者再放入 "result" (int) 和 "result_info" (String) */
	static Intent createResultIntent(int recordId, int recordType) {
		// If the caller does not add "result" and "result_info", onReceive passes 0 and null.
		Intent intent = createIntent(KIND_RESULT);
		intent.putExtra(EXTRA_RECORD_ID, recordId);
		intent.putExtra(EXTRA_RECORD_TYPE, recordType);
		return intent;
	}

	/** 本地录制结果，调用者再放入 "recorderSourceType"、"result" 和 "result_info" */
	static Intent createLocalResultIntent() {
		return createIntent(KIND_LOCAL_RESULT);
	}

	/** 摄像头错误 */
	static Intent createErrorIntent(String msg) {
		Intent intent = createIntent(KIND_ERROR);
		intent.putExtra(EXTRA_MESSAGE, msg);
		return intent;
	}

	/** 准备重连 */
	static Intent createReconnectIntent(String msg) {
		Intent intent = createIntent(KIND_RECONNECT);
		intent.putExtra(EXTRA_MESSAGE, msg);
		return intent;
	}

	/** 直播消息 */
	static Intent createMessageIntent(String msg) {
		Intent intent = createIntent(KIND_MESSAGE);
		intent.putExtra(EXTRA_MESSAGE, msg);
		return intent;
	}

	/** 截图结果 */
	static Intent createCaptureIntent(int code, String path) {
		Intent intent = createIntent(KIND_CAPTURE);
		intent.putExtra(EXTRA_CODE, code);
		intent.putExtra(EXTRA_PATH, path);
		return intent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast with any other action reaching this receiver is dropped here, before any
		// extras are read.
		if (null == intent || !ACTION.equals(intent.getAction())) {
			return;
		}
		switch (intent.getIntExtra(EXTRA_KIND, 0)) {
			case KIND_STOP: {
				int recordType = intent.getIntExtra(EXTRA_RECORD_TYPE, 0);
				int stopCode = intent.getIntExtra(EXTRA_STOP_CODE, 0);
				String extraInfo = intent.getStringExtra(EXTRA_EXTRA_INFO);
				// recordType 2 goes to the local callbacks and 1 to the live ones. Any other value
				// calls nothing, including 0 when the extra is missing.
				if (recordType == 2) {
					onLocalRecordEnd(context, stopCode, extraInfo);
				} else if (recordType == 1) {
					onLiveRecordEnd(context, stopCode, extraInfo);
				}
				break;
			}
			// Result messages reach only the failure callbacks, and the result code is passed on
			// unchanged.
			case KIND_RESULT: {
				int recordType = intent.getIntExtra(EXTRA_RECORD_TYPE, 0);
				int result = intent.getIntExtra(EXTRA_RESULT, 0);
				String info = intent.getStringExtra(EXTRA_RESULT_INFO);
				if (recordType == 2) {
					onLocalRecordFailed(context, result, info);
				} else if (recordType == 1) {
					onLiveRecordFailed(context, result, info);
				}
				break;
			}
			// Reads no record type, so this kind always reports as a local failure.
			case KIND_LOCAL_RESULT:
				onLocalRecordFailed(context, intent.getIntExtra(EXTRA_RESULT, 0), intent.getStringExtra(EXTRA_RESULT_INFO));
				break;
			case KIND_ERROR:
				// The camera callback always gets the fixed code -2 here.
				onCamera(-2, intent.getStringExtra(EXTRA_MESSAGE));
				break;
			case KIND_RECONNECT:
				// Reconnect and live messages share onReconnection and differ only by code: 1 for
				// reconnect, 2 for a message.
				onReconnection(1, intent.getStringExtra(EXTRA_MESSAGE));
				break;
			case KIND_MESSAGE:
				onReconnection(2, intent.getStringExtra(EXTRA_MESSAGE));
				break;
			case KIND_CAPTURE:
				// A missing code reads as 0, which IRecorderCallBackShot does not treat as
				// success.
				onScreenShot(context, intent.getIntExtra(EXTRA_CODE, 0), intent.getStringExtra(EXTRA_PATH));
				break;
			default:
				break;
		}
	}

	/** 截图完成 */
	public abstract void onScreenShot(Context context, int code, String path);

	/** 录制准备完成 */
	public abstract void onRecordPrepared(Context context);

	/** 录制进度 */
	public abstract void onRecordProgress(Context context, int progress, String msg);

	/** 本地录制失败 */
	public abstract void onLocalRecordFailed(Context context, int result, String info);

	/** 本地录制结束 */
	public abstract void onLocalRecordEnd(Context context, int code, String info);

	/** 本地录制开始 */
	public abstract void onLocalRecordBegin(Context context, int code, String info);

	/** 直播失败 */
	public abstract void onLiveRecordFailed(Context context, int result, String info);

	/** 直播结束 */
	public abstract void onLiveRecordEnd(Context context, int code, String info);

	/** 直播开始 */
	public abstract void onLiveRecordBegin(Context context, int code, String info);

	/** 录制状态：已录制时长及附加值 */
	public abstract void onRecordStatus(Context context, int time, int value);

	/** 摄像头消息 */
	public abstract void onCamera(int code, String msg);

	/** 录制错误 */
	public abstract void onError(int code, String msg);

	/** 录制完成 */
	public abstract void onFinish();

	/** 重连消息 */
	public abstract void onReconnection(int code, String msg);
}
