package com.rd.recorder;

/**
 * Static state shared by every recorder in the process, not per instance.
 */
class RecordTimeGuard {
	private static long startTime = 0L;
	private static int timeout = 30000;

	/**
	 * 重置时间
	 */
	static void reset() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * 获取超时时间
	 */
	static int getTimeout() {
		return timeout;
	}

	/**
	 * 判断是否超时,超时说明已经黑屏,但录制还在继续
	 * 
	 * @return 处理结果<br/>
	 *         1:只重连<br/>
	 *         0:超时黑屏,无重连操作<br/>
	 */
	static int reconnect() {
		// The window runs from the last reset call; before the first call startTime is 0, so
		// the elapsed time is huge and this always times out.
		if (System.currentTimeMillis() - startTime < timeout) {
			RecorderManager.getInstance().onReconnect();
			return 1;
		} else {
			RecorderManager.getInstance().onReconnectTimeout();
			return 0;
		}
	}

	/**
	 * 设置超时时间(毫秒),默认为30000毫秒.
	 */
	static void setTimeout(int time) {
		timeout = time;
	}
}
