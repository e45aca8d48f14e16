// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.concurrent.cancellable.impl;

import java.util.concurrent.CountedCompleter;

/**
 * A counted completer whose work is done in {@link #computeSafely()}: a failure completes it exceptionally, and
 * {@link #onRegularCompletion(CountedCompleter)} runs when it completes normally.
 */
public abstract class CancellableCountedCompleter<T> extends CountedCompleter<T> {

	private static final long serialVersionUID = 1L;

	/** @param parent the completer notified when this one completes, or null */
	protected CancellableCountedCompleter(CancellableCountedCompleter<?> parent) {
		super(parent);
	}

	@Override
	public final void compute() {
		Throwable failure = null;
		if (!isCancelled()) {
			try {
				computeSafely();
			} catch (Throwable t) {
				failure = t;
				completeExceptionally(t);
			}
		}
		afterCompute(failure);
	}

	/** The work of the task. */
	protected abstract void computeSafely() throws Throwable;

	/** Called after {@link #computeSafely()}, with its failure if any: by default, completes this task when it has nothing pending. */
	protected void afterCompute(Throwable t) {
		if (t == null) {
			tryComplete();
		}
	}

	@Override
	public void onCompletion(CountedCompleter<?> caller) {
		if (isCompletedAbnormally()) {
			return;
		}
		try {
			onRegularCompletion(caller);
		} catch (Throwable t) {
			completeExceptionally(t);
		}
	}

	/** Called when this task completes normally (all its pending children are done). */
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
	}
}
