// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pool.impl;

import com.selsaren.platform.IPlatform;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** The thread pools shared by the engine. */
public final class QFSPools {

	private static final ScheduledThreadPoolExecutor SCHEDULER = new ScheduledThreadPoolExecutor(
			Math.max(2, IPlatform.CURRENT_PLATFORM.getProcessorCount() / 2), daemonFactory("qfs-scheduler"));

	private static final ForkJoinPool COMMON_POOL = namedExecutorService("qfs-common", IPlatform.CURRENT_PLATFORM.getProcessorCount());

	static {
		SCHEDULER.setRemoveOnCancelPolicy(true);
	}

	private QFSPools() {
	}

	/** @return the scheduler shared by the engine, whose threads are daemons */
	public static ScheduledExecutorService getSchedulerService() {
		return SCHEDULER;
	}

	/** @return the fork-join pool shared by the engine, whose threads are daemons */
	public static ForkJoinPool commonPool() {
		return COMMON_POOL;
	}

	/** @return a new fork-join pool whose daemon worker threads are named after {@code name} */
	public static ForkJoinPool namedExecutorService(String name, int parallelism) {
		final AtomicInteger count = new AtomicInteger();
		return new ForkJoinPool(parallelism, pool -> {
			final ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
			thread.setName(name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}, null, false);
	}

	private static ThreadFactory daemonFactory(String name) {
		final AtomicInteger count = new AtomicInteger();
		return task -> {
			final Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}
}
