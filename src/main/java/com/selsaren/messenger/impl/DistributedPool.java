package com.selsaren.messenger.impl;

import com.selsaren.logging.MessagesDistribution;
import com.selsaren.platform.IPlatform;
import com.selsaren.pool.impl.QFSPools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the single shared pool used for remote executions.
 */
public class DistributedPool {
	static final Logger LOGGER = MessagesDistribution.getLogger(DistributedPool.class);
	
	/** Property name */
	static final String POOL_SIZE_PROPERTY = "qfs.distribution.remote.pool.size";
	
	/** Property read or default when not set */
	static final int PARALLELISM;
	static {
		final String threadCountProperty = System.getProperty(POOL_SIZE_PROPERTY);
		// A non-integer property value makes class initialization fail. The floor of 2 also covers
		// single-processor hosts and zero or negative values.
		final int threadCount = threadCountProperty == null ? IPlatform.CURRENT_PLATFORM.getProcessorCount() : Integer.parseInt(threadCountProperty);
		PARALLELISM = Math.max(2, threadCount);
	}

	/** Lazily created thread pool for remote executions */
	protected static volatile ForkJoinPool REMOTE_POOL;
	
	/** Get or create a thread pool of a defined size */
	public static ForkJoinPool remotePool() {
		// Double-checked locking. The volatile field lets other threads see the pool only once it
		// is fully built.
		if (REMOTE_POOL == null) {
			synchronized (DistributedPool.class) {
				if (REMOTE_POOL == null) {
					REMOTE_POOL = QFSPools.namedExecutorService("pivot-remote", PARALLELISM);
				}
			}
		}
		return REMOTE_POOL;
	}

	/** Stop the pool if created */
	public static void reset() {
		synchronized (DistributedPool.class) {
			if (REMOTE_POOL != null) {
				// The lock is held during shutdown, so remotePool cannot create a replacement
				// until the old pool is gone. This can block for over a minute.
				DistributedPool.forceShutdownPool(REMOTE_POOL, 1, TimeUnit.MINUTES);
				REMOTE_POOL = null;
			}
		}
	}

	/**
	 * Shutdown the pool and force killing execution if necessary.
	 * @param pool
	 * 			  The pool to shutdown
	 * @param timeout
	 * 			  The timeout of the try to shutdown the pool gracefully
	 * @param unit
	 * 			  TimeUnit to interpret the timeout
	 */
	protected static void forceShutdownPool(ExecutorService pool, long timeout, TimeUnit unit) {
		pool.shutdown();
		boolean success = false;
		try {
			// Returns false on timeout, which leads to shutdownNow below.
			success = pool.awaitTermination(timeout, unit);
		} catch (final InterruptedException e) {
			LOGGER.log(Level.SEVERE, "This thread should not have been interrupted.", e);
			// Restores the interrupt flag. success stays false, so running tasks are still
			// cancelled.
			Thread.currentThread().interrupt();
		}
		if (!success) {
			LOGGER.log(Level.INFO, "Pool " + pool + " did not shut down after " + timeout + " " + unit + ". Forcing shutdown.");
			pool.shutdownNow();
		}
	}
	
}
