package com.briberia.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short background jobs on pooled daemon threads.
 */
public final class ThreadPool {

	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		return thread;
	});

	private ThreadPool() {
	}

	/**
	 * Runs the job on a pool thread, which carries the given name while the job runs.
	 */
	public static void start(final Runnable job, final String name) {
		POOL.execute(() -> {
			Thread thread = Thread.currentThread();
			String poolName = thread.getName();
			thread.setName(name);
			try {
				job.run();
			} finally {
				thread.setName(poolName);
			}
		});
	}
}
