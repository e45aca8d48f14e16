// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.concurrent.impl;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A queue that many threads feed and only one thread at a time consumes. Items may be null (placeholders).
 */
public class SingleConsumerQueue<T> {

	/** Consumes the items of a queue, in order. */
	public interface IConsumerProcedure<T> {

		/**
		 * @param item the item at the head of the queue
		 * @return true if the item is consumed (removed) and the next one may follow, false to leave it and stop
		 */
		boolean consume(T item);

		/** Called once a consumption ends. */
		void complete();
	}

	protected final LinkedList<T> items = new LinkedList<>();

	protected final ReentrantLock consumerLock = new ReentrantLock();

	public void offer(T item) {
		synchronized (items) {
			items.addLast(item);
		}
	}

	public boolean isEmpty() {
		synchronized (items) {
			return items.isEmpty();
		}
	}

	/**
	 * Consumes the items from the head while the procedure accepts them, unless another thread is consuming.
	 *
	 * @return false if another thread was consuming the queue
	 */
	public boolean tryConsume(IConsumerProcedure<T> procedure) {
		if (!consumerLock.tryLock()) {
			return false;
		}
		try {
			while (true) {
				final T item;
				synchronized (items) {
					if (items.isEmpty()) {
						break;
					}
					item = items.getFirst();
				}
				if (!procedure.consume(item)) {
					break;
				}
				synchronized (items) {
					items.removeFirst();
				}
			}
			procedure.complete();
			return true;
		} finally {
			consumerLock.unlock();
		}
	}
}
