package com.rd.lib.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 共享线程池 */
public class ThreadPoolUtils {
	/**
	 * A cached pool creates threads as needed with no upper limit, reclaims threads idle for 60 s,
	 * and is never shut down.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	/** 在共享的缓存线程池中执行任务 */
	public static void execute(Runnable task) {
		POOL.execute(task);
	}
}
