// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.impl;

import com.selsaren.pool.impl.QFSPools;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.fwk.QuartetException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Runs actions on a version of a cube in the fork-join pool of the engine. */
public final class ActivePivotSyncUtils {

	private ActivePivotSyncUtils() {
	}

	/**
	 * Runs the action with the session of the version in the common pool.
	 *
	 * @return a stage completed with the value of the future the action returns, or with its failure
	 */
	public static <T, A> CompletionStage<T> activePivotAsyncExec(IActivePivotVersion pivot, AAbstractAction<T, A> action, A argument) {
		final CompletableFuture<T> result = new CompletableFuture<>();
		if (!(pivot instanceof ActivePivotVersion)) {
			result.completeExceptionally(new IllegalArgumentException("No session for the version " + pivot));
			return result;
		}
		QFSPools.commonPool().execute(new ActionTask<>(((ActivePivotVersion) pivot).getSession(), action, argument, result));
		return result;
	}

	/** An action on a version of a cube, which may fork subtasks under the parent it is given. */
	public abstract static class AAbstractAction<T, A> {

		public abstract Future<T> execute(CountedCompleter<?> parent, IActivePivotSession session, A argument) throws QuartetException;
	}

	/** Runs an action; once it and the subtasks it forked completed, completes the result with its future. */
	protected static class ActionTask<T, A> extends CountedCompleter<Void> {

		private static final long serialVersionUID = 1L;

		protected final IActivePivotSession session;
		protected final AAbstractAction<T, A> action;
		protected final A argument;
		protected final CompletableFuture<T> result;
		protected Future<T> future;

		protected ActionTask(IActivePivotSession session, AAbstractAction<T, A> action, A argument, CompletableFuture<T> result) {
			this.session = session;
			this.action = action;
			this.argument = argument;
			this.result = result;
		}

		@Override
		public void compute() {
			try {
				future = action.execute(this, session, argument);
			} catch (QuartetException | RuntimeException e) {
				// Before the task, which would wrap a checked exception
				result.completeExceptionally(e);
				completeExceptionally(e);
				return;
			}
			tryComplete();
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onCompletion(CountedCompleter<?> caller) {
			if (future instanceof CompletionStage) {
				((CompletionStage<T>) future).whenComplete((value, failure) -> {
					if (failure != null) {
						result.completeExceptionally(failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure);
					} else {
						result.complete(value);
					}
				});
				return;
			}
			try {
				result.complete(future == null ? null : future.get());
			} catch (ExecutionException e) {
				result.completeExceptionally(e.getCause());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				result.completeExceptionally(e);
			} catch (RuntimeException e) {
				result.completeExceptionally(e);
			}
		}

		@Override
		public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
			result.completeExceptionally(ex);
			return true;
		}
	}
}
