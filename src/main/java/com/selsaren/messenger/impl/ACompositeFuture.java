package com.selsaren.messenger.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

/**
 * Abstract base implementation of a composite future. Is basically the
 * equivalent of a JDK CompletableFuture but doesn't complete the stage upon
 * reception of partial results, only upon failure, cancel or
 * result creation. In order to do that a few adapations have been done specially for
 * the getOrCancel() which can't be implemented using only a CompletableFuture.
 * It is implemented as a template pattern where sub classes have to define how
 * they create the result from the list of partial results.
 * 
 *
 * @param <PartialType>
 *            Type of the partial results that children futures will return
 * @param <OutputType>
 *            Type of the final result produced by this future
 */
public abstract class ACompositeFuture<PartialType, OutputType> implements Future<OutputType> {

	/** Object to mark that the result is null. */
	protected static final Object NULL_RESULT = new Object();

	/**
	 * The result, can be set asynchronously. Either
	 * <ul>
	 * <li>null if the result is not yet ready</li>
	 * <li>A Throwable if the result creation failed</li>
	 * <li>NULL_RESULT if the result is null</li>
	 * <li>The result of the OutputType if it is not null</li>
	 * </ul>
	 */
	protected volatile Object result;

	/** The AQS used as base of the synchronizer implementation. */
	protected final Sync sync = new Sync();

	/** The futures of the partial results. */
	protected final List<Future<PartialType>> futures = new ArrayList<>();

	/**
	 * Adds the provided future to the list of futures that need to complete
	 * before the result can be built.
	 * 
	 * @param future
	 *            a future whose result should be used in the composite future.
	 */
	public synchronized void addFuture(Future<PartialType> future) {
		// CANCELLED also counts as set, so adding a future after cancel() throws as well.
		if (sync.isNumExpectedReleasesSet()) {
			throw new IllegalStateException("No extra futures can be added after completeSetup() has been called");
		}
		this.futures.add(future);
	}

	/**
	 * This should be called when all futures have been added.
	 * 
	 */
	public synchronized void completeSetup() {
		// Futures that completed before this call have already lowered the count and are not
		// expected again.
		sync.setNumExpectedReleases(this.futures.size());
	}

	/**
	 * Whenever a future is done, this method needs to be called.
	 * 
	 * @param future
	 *            The future that is have completed.
	 */
	public void onFutureDone(Future<PartialType> future) {
		// The argument is not inspected. Each call counts as one completion, so each future must
		// report exactly once; one report past the expected count throws IllegalStateException.
		sync.releaseShared(1);
	}

	/**
	 * This is whant needs to be implemented by inheriting classes to produce the
	 * result based on the received partial results. It will be executed the
	 * first time a thread tries to read the result of the composite future.
	 * 
	 * @return The final result of this composite future
	 * @throws Exception
	 *             If the result calculation fails
	 */
	protected abstract OutputType produceResult() throws Exception;

	/**
	 * Executes the result creation and sets the result.
	 */
	protected void produceAndSetResult() {
		try {
			OutputType result = produceResult();
			// A null field means not ready, so a null result is stored as NULL_RESULT to still
			// mark completion.
			this.result = (result == null) ? NULL_RESULT : result;
		} catch (Exception ex) {
			// The failure is stored rather than thrown, so every reader gets it back wrapped in
			// ExecutionException.
			this.result = ex;
		}
	}

	/**
	 * Utility method whose goal is to return the actual result from a result
	 * field.
	 * 
	 * @return The final OutputType result, eventually null
	 * @throws ExecutionException
	 *             If the result creation has failed
	 */
	protected OutputType getResult() throws ExecutionException {
		Object result = this.result;
		// A null or failed result is returned before the cancel check; any other value becomes a
		// CancellationException once cancelled.
		if (result == NULL_RESULT) {
			return null;
		} else if (result instanceof Throwable) {
			throw new ExecutionException((Throwable) result);
		} else if (sync.isCancelled()) {
			throw new CancellationException();
		}

		@SuppressWarnings("unchecked")
		OutputType output = (OutputType) result;
		return output;
	}

	/**
	 * @return True if the future has failed (timeout or error during result
	 *         creation)
	 */
	public boolean isCompletedAbnormally() {
		return this.result instanceof Throwable;
	}

	/**
	 * @return True if the future has successfully created the result
	 */
	public boolean isCompletedNormally() {
		Object result = this.result;
		return result != null && !(result instanceof Throwable);
	}

	/**
	 * @return The throwable produced during result creation, if any, otherwise
	 *         returns null
	 */
	public final Throwable getException() {
		Object result = this.result;
		if (result instanceof Throwable) {
			return (Throwable) result;
		} else {
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Only the call that moves the state to CANCELLED cancels the children. Later calls, and
		// calls after the count reached 0, return false.
		if (!sync.cancel()) {
			return false;
		}

		// Cancel all the underlying futures, ignoring their results
		for (int i = this.futures.size() - 1; i >= 0; i--) {
			Future<?> future = this.futures.get(i);
			future.cancel(mayInterruptIfRunning);
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCancelled() {
		// This reports cancelled only once every child has also finished, which can lag behind the
		// cancel call.
		if (!sync.isCancelled()) {
			return false;
		}

		for (int i = this.futures.size() - 1; i >= 0; i--) {
			Future<?> future = this.futures.get(i);
			if (!future.isDone()) {
				return false;
			}
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDone() {
		// With waiters queued, the count can reach 0 before the result exists, so this stays false
		// until a waiter builds it.
		return this.result != null || sync.isCancelled();
	}

	/*
	 * ################################################################################################################## 
	 * Code related to the Future.get() methods.
	 * ##################################################################################################################
	 */

	@Override
	public OutputType get() throws InterruptedException, ExecutionException {
		// This blocks until setup is complete and every future has reported, or until cancel.
		sync.acquireSharedInterruptibly(1);
		return getResult();
	}

	@Override
	public OutputType get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!sync.tryAcquireSharedNanos(1, unit.toNanos(timeout))) {
			throw new TimeoutException();
		}
		return getResult();
	}

	public OutputType getOrCancel(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!sync.tryAcquireSharedNanos(1, unit.toNanos(timeout))) {
			// The timeout is reported only if this call performed the cancel. If the count reached
			// 0 first, the result is returned instead.
			if (cancel(true)) {
				throw new TimeoutException();
			}
			// Completed or cancelled as the wait timed out: produce the result if the last release left it to this thread
			sync.tryAcquireShared(1);
		}

		return getResult();
	}

	public OutputType managedGetOrCancel(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// We use an array so that the anonymous class implementation can write this value.
		final boolean[] timedOut = { false };

		// managedBlock lets a ForkJoinPool add a compensating worker while this thread waits.
		ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {

			@Override
			public boolean isReleasable() {
				return ACompositeFuture.this.isDone();
			}

			@Override
			public boolean block() throws InterruptedException {
				if (!sync.tryAcquireSharedNanos(1, unit.toNanos(timeout))) {
					// As in getOrCancel(), TimeoutException is raised only when this thread's
					// cancel won.
					if (cancel(true)) {
						timedOut[0] = true;
					}
				}
				// This is called once, then the isReleasable() method is called to know if it needs to keep existing.
				// If the acquire succeed true is returned
				return ACompositeFuture.this.isDone();
			}
		});

		if (timedOut[0]) {
			throw new TimeoutException();
		}
		return getResult();
	}

	/*
	 * ################################################################################################################## 
	 * Code related to the Synchronizer implementation. This is very similar to
	 * the Phaser but does not use specific intrication so all futures needs to
	 * complete normally in order for this class to notify the waiting thread...
	 * ##################################################################################################################
	 */

	/**
	 * Synchronization control For this composite future.
	 * 
	 * 
	 * State summary :
	 * <ul>
	 * <li>State > 0 means initialization done + X futures not yet completed</li>
	 * <li>State == 0 means initialization done + all futures completed</li>
	 * <li>State < 0 means initialiation not yet done</li>
	 * <li>State == Integer.MAX_VALUE means a cancellation has been requested.</li>
	 * </ul>
	 */
	protected class Sync extends AbstractQueuedSynchronizer {
		private static final long serialVersionUID = 1L;

		/** Value to be put in the state when a cancellation is requested. */
		protected static final int CANCELLED = Integer.MAX_VALUE;

		/** Starts with the initialization not yet done. */
		public Sync() {
			// The setup arithmetic in setNumExpectedReleases() relies on starting from -1.
			setState(-1);
		}

		/**
		 * This methods marks the future as cancelled and releases the
		 * waiting threads.
		 * 
		 * @return True if this call marked the future as cancelled,
		 *         false if future had already completed or been cancelled.
		 */
		public boolean cancel() {
			for (;;) {
				int localState = getState();
				// A future whose count reached 0 can no longer be cancelled, but a cancel before
				// setup is allowed.
				if (localState == 0 || localState == CANCELLED) {
					return false;
				} else if (compareAndSetState(localState, CANCELLED)) {
					// After we have been cancelled, we release the waiting threads
					releaseShared(0);
					return true;
				}
			}
		}

		/**
		 * @return True if this future is in canceled state
		 */
		public boolean isCancelled() {
			return getState() == CANCELLED;
		}

		/**
		 * @return True if this future has received the number of expected
		 *         releases..
		 */
		public boolean isNumExpectedReleasesSet() {
			return getState() >= 0;
		}

		/**
		 * Sets the number of releases that this future will receive before
		 * unblocking any waiting thread.
		 * 
		 * @param numExpectedReleases
		 *            The number of calls to releaseShared that are expected
		 *            before thread blocked on this composite future can be
		 *            released.
		 */
		public void setNumExpectedReleases(int numExpectedReleases) {
			// The state starts at -1, so subtracting -(n + 1) leaves n. Early completions have
			// already lowered it: 3 futures and one early completion give -2 + 4 = 2 still
			// expected. With no futures, the state goes straight to 0.
			releaseShared(-(numExpectedReleases + 1));
		}

		/**
		 * Note: Specified by the internal callback methods in AQS. Any waiting
		 * thread will be blocked until all futures are done or the future is
		 * cancelled. When all futures are done, the result is created if it
		 * does not exist yet.
		 * 
		 * @param acquires
		 *            Is ignored by this implementation.
		 * @return 1 to indicate that the requesting thread should be promoted,
		 *         -1 otherwise. Then he should check if the state is cancelled
		 *         to know if he should return (CancellationException, result).
		 */
		@Override
		public int tryAcquireShared(int acquires) {
			int state = getState();
			if (state == 0) {
				// The lock makes produceResult() run at most once among threads that find the
				// state at 0 and no result yet.
				synchronized (this) {
					if (result == null) {
						produceAndSetResult();
					}
				}
				return 1;
			}

			// Cancellation also lets waiters through; getResult() then chooses between the stored
			// value and CancellationException.
			if (state == CANCELLED) {
				return 1;
			}
			return -1;
		}

		/**
		 * @param releases Can take negative values (only once, in order to set the number of expected releases) 
		 * or positive values (to signal completion of some futures).
		 */
		@Override
		public boolean tryReleaseShared(int releases) {
			for (;;) {
				int c = getState();
				// Positive releases before setup are accepted and push the state below -1, so
				// early completions are counted ahead of setup.
				int nextc = c - releases;

				// After cancellation, every release is ignored and reports success so that queued
				// threads wake up.
				if (c == CANCELLED) {
					return true;
				}

				// A negative value sets the number of expected releases, which can only be done once
				if (releases < 0) {
					if (c >= 0) {
						throw new IllegalStateException("The expected number of releases should only be set once");
					} else if (nextc < 0) {
						throw new IllegalStateException("There has been more futures done than expected");
					}
				}
				else if(c>=0 && nextc<0) {
					throw new IllegalStateException("There has been more futures done than expected");
				}
				
				if (nextc == 0) {
					// With no waiters, the result is built here, before the state becomes 0.
					// Otherwise the first thread passing tryAcquireShared builds it.
					if(getFirstQueuedThread() == null) {
						// If nobody is waiting on this future, we can create the result immediately
						produceAndSetResult();
					}
					
					if (compareAndSetState(c, nextc) || getState() == CANCELLED) {
						return true;
					}
					// Only a concurrent cancellation can make the state change here
					throw new IllegalStateException("Setting the state to 0 should never fail");
				} else if (compareAndSetState(c, nextc)) {
					// Completions remain outstanding, so no waiting thread is woken.
					return false;
				}
			}
		}
	}

}
