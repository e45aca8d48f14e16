package com.selsaren.messenger;

import com.selsaren.concurrent.IAction;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinTask;

/**
 * An ExecutorService allowing to execute ForkJoinTask.
 *
 */
public interface IDistributedExecutorService extends Executor {

	/**
	 * Interface that can be used to test the number of action that are currently in the executors.
	 */
	public interface ITaskHandler {

		void taskSubmitted(ForkJoinTask<?> task);
	}

	/**
	 * Submits a task to be executed. If the instance is stopped, the task will not be executed and the provided
	 * {@link ForkJoinTask} will be cancelled.
	 *
	 * @param messenger the messenger that the task is targeting, whether it is the data or query messenger
	 * @param task the {@link ForkJoinTask} that will be executed
	 * @param <V> the generic type of the task.
	 * @return the {@link ForkJoinTask} on which the action has been submitted
	 */
	<V> ForkJoinTask<V> submitSafeAction(IDistributedMessenger<?> messenger, ForkJoinTask<V> task);
	
	/**
	 * Submits the task.
	 * @param task the task to submit
	 * @param <V> the generic Type of the task.
	 * @return the {@link ForkJoinTask} on which the action has been submitted
	 */
	<V> ForkJoinTask<V> submitAction(ForkJoinTask<V> task);

	/**
	 * Submits an action with an order. All actions submitted with the same order will be executed in chronological order (or at least according to the
	 * processing time for each action but never in parallel) and all these actions will be executed by the same thread. If the instance is stopped, the
	 * action will not be executed and the provided {@link ForkJoinTask} will be cancelled.
	 *
	 * @param key the order key
	 * @param action the {@link IAction} that will be executed
	 * @return the {@link ForkJoinTask} on which the action has been submitted
	 */
	ForkJoinTask<Void> submitOrderedAction(Object key, IAction action);

	/**
	 * Submits an action with an order. All actions submitted with the same order will be executed in chronological order (or at least according to the
	 * processing time for each action but never in parallel) and all these actions will be executed by the same thread. If the instance is stopped, the
	 * action will not be executed and the provided {@link ForkJoinTask} will be cancelled.
	 *
	 * @param messenger the messenger that the action is targeting, whether it is the data or query messenger
	 * @param key the order key
	 * @param action the {@link IAction} that will be executed
	 * @return the {@link ForkJoinTask} on which the action has been submitted
	 */
	ForkJoinTask<Void> submitOrderedSafeAction(IDistributedMessenger<?> messenger, Object key, IAction action);

	/**
	 * Shut down immediately the executors
	 */
	void shutdownNow();
	
	/**
	 * Wait to complete all current task then shutdown the executor service
	 */
	void shutdown();
}
