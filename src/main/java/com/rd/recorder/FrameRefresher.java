/*
 * Drives a FrameSource from a Handler bound to the Looper of the thread that constructs this
 * object. Each REFRESH_WHAT message advances the source by one frame duration and posts
 * refreshTask after that many milliseconds; refreshTask sends the message again, so the loop
 * renews itself until cancelRefresh. The running flag is shared by the loop controls and draw, so
 * the source is drawn only while the loop is active.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

// 刷新
class FrameRefresher {
	public FrameRefresher(Context context) {
		source = new FrameSource(context);
	}

	/**
	 * Cancels the running refresh before opening the new source; refresh restarts only if the
	 * source opened.
	 */
	void startRefresh(String path) {
		cancelRefresh();
		source.open(path);
		if (source.isReady()) {
			scheduleRefresh();
		}
	}

	boolean isSourceReady() {
		return source.isReady();
	}

	private boolean running = false;
	private FrameSource source;

	boolean isRunning() {
		return running;
	}

	void scheduleRefresh() {
		running = true;
		// Dropping both the pending runnable and any queued message first means a repeated call
		// leaves one tick chain rather than two interleaved ones.
		handler.removeCallbacks(refreshTask);
		handler.removeMessages(REFRESH_WHAT);
		handler.sendEmptyMessage(REFRESH_WHAT);
	}

	void cancelRefresh() {
		if (running) {
			running = false;
		}
		handler.removeCallbacks(refreshTask);
		handler.removeMessages(REFRESH_WHAT);
	}

	private final int REFRESH_WHAT = 6000;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_WHAT:
				// The same frame duration advances the source and, cast to int, becomes the
				// postDelayed delay in milliseconds.
				int duration = (int) source.getFrameDuration();
				source.advance(source.getFrameDuration());
				handler.postDelayed(refreshTask, duration);
				break;
			}
		};
	};

	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// The runnable removes itself before sending, so at most one tick is pending at a
			// time.
			handler.removeCallbacks(this);
			handler.sendEmptyMessage(REFRESH_WHAT);
		}
	};

	void draw(Canvas canvas, int left, int top, int width, int height, int partCount, int[] pixels, int[] offsets, int[] patternIds, RectF pattern) {
		if (running) {
			source.draw(canvas, left, top, width, height, partCount, pixels, offsets, patternIds, pattern);
		}
	}
}
