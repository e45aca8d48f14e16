package com.selsaren.messenger.impl;

import com.selsaren.concurrent.IAction;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IDistributedExecutorService;
import com.selsaren.messenger.IDistributedMessenger;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The executor of a messenger. Its tasks run in the {@link DistributedPool#remotePool() remote pool}; the ordered
 * actions of one key run one after the other, in the order they were submitted; the safe tasks are retried through
 * {@link SafeBroadcastingTask} when the view of the messenger changes.
 */
public class DistributedExecutorService implements IDistributedExecutorService {

	private static final Logger LOGGER = MessagesDistribution.getLogger(DistributedExecutorService.class);

	/** The ordered actions not run yet, per key: the head of each queue is running or about to */
	protected final Map<Object, Queue<ForkJoinTask<Void>>> queues = new HashMap<>();

	/** Whether this executor accepts no more tasks */
	protected volatile boolean shut;

	@Override
	public void execute(Runnable command) {
		submitAction(ForkJoinTask.adapt(command));
	}

	@Override
	public <V> ForkJoinTask<V> submitSafeAction(IDistributedMessenger<?> messenger, ForkJoinTask<V> task) {
		return submitAction(new SafeBroadcastingTask<>(messenger, task));
	}

	@Override
	public <V> ForkJoinTask<V> submitAction(ForkJoinTask<V> task) {
		if (shut) {
			throw new RejectedExecutionException("The executor is shut down");
		}
		DistributedPool.remotePool().execute(task);
		return task;
	}

	@Override
	public ForkJoinTask<Void> submitOrderedAction(Object key, IAction action) {
		final ForkJoinTask<Void> task = ForkJoinTask.adapt(action::execute, null);
		synchronized (queues) {
			if (shut) {
				throw new RejectedExecutionException("The executor is shut down");
			}
			final Queue<ForkJoinTask<Void>> queue = queues.computeIfAbsent(key, k -> new ArrayDeque<>());
			queue.add(task);
			if (queue.size() == 1) {
				DistributedPool.remotePool().execute(new RecursiveAction() {
					private static final long serialVersionUID = 1L;

					@Override
					protected void compute() {
						runOrdered(key);
					}
				});
			}
		}
		return task;
	}

	@Override
	public ForkJoinTask<Void> submitOrderedSafeAction(IDistributedMessenger<?> messenger, Object key, IAction action) {
		return submitOrderedAction(key, () -> new SafeBroadcastingTask<>(messenger, ForkJoinTask.adapt(action::execute)).invoke());
	}

	/**
	 * Runs the ordered actions of a key until its queue is empty.
	 *
	 * @param key The key
	 */
	protected void runOrdered(Object key) {
		while (true) {
			final ForkJoinTask<Void> task;
			synchronized (queues) {
				task = queues.get(key).peek();
			}
			task.quietlyInvoke();
			if (task.isCompletedAbnormally() && !task.isCancelled()) {
				LOGGER.log(Level.WARNING, "An ordered action of " + key + " failed", task.getException());
			}
			synchronized (queues) {
				final Queue<ForkJoinTask<Void>> queue = queues.get(key);
				queue.poll();
				if (queue.isEmpty()) {
					queues.remove(key);
					return;
				}
			}
		}
	}

	@Override
	public void shutdownNow() {
		synchronized (queues) {
			shut = true;
			// The running action of each key completes; the others are dropped.
			for (Queue<ForkJoinTask<Void>> queue : queues.values()) {
				final ForkJoinTask<Void> running = queue.poll();
				queue.forEach(t -> t.cancel(false));
				queue.clear();
				queue.add(running);
			}
		}
	}

	@Override
	public void shutdown() {
		shut = true;
	}

}
