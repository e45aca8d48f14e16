package com.selsaren.messenger.impl;

import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IClusterView;
import com.selsaren.messenger.IDistributedMessenger;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link RecursiveTask} to execute another task over a {@link IDistributedMessenger}. The task is re-executed if an exception occurs. 
 * If the cluster view changes, the count of tries is reset.
 *
 * @param <V> 
 *
 */
public class SafeBroadcastingTask<V> extends RecursiveTask<V> {

	/**
	 *	Serialization ID 
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default number of tries to resubmit the {@link #task} over the {@link #messenger}
	 */
	public static final int DEFAULT_NUM_TRIES = 10;

	private final static transient Logger DIST_LOGGER = MessagesDistribution.getLogger(SafeBroadcastingTask.class);

	/**
	 * Number of attempts to try to run the actual task before completing exceptionally
	 */
	protected final int numRetries;
	/**
	 * Distributed messenger service to check the cluster status
	 */
	protected final IDistributedMessenger<?> messenger;
	/**
	 * Running task over the distributed service
	 */
	protected final ForkJoinTask<V> task;

	/**
	 * Create a {@link SafeBroadcastingTask}
	 * 
	 * @param numRetries
	 * @param messenger
	 * @param task
	 */
	public SafeBroadcastingTask(int numRetries, IDistributedMessenger<?> messenger, ForkJoinTask<V> task) {
		super();
		this.numRetries = numRetries;
		this.messenger = messenger;
		this.task = task;
	}

	/**
	 * Create a {@link SafeBroadcastingTask} with {@link #DEFAULT_NUM_TRIES}
	 * 
	 * @param messenger
	 * @param task
	 */
	public SafeBroadcastingTask(IDistributedMessenger<?> messenger, ForkJoinTask<V> task) {
		this(DEFAULT_NUM_TRIES, messenger, task);
	}

	/**
	 * Compute the wrapped task and resubmit it if an exception occurs. If the messenger is neither [STARTED] nor [TRANSIENT] then 
	 * it does not re-execute the task.
	 * 
	 * @see java.util.concurrent.RecursiveTask#compute()
	 */
	@Override
	protected V compute() {
		final String localAddress = messenger.getAddressAsString();
		Exception ex = null;
		int tries = 0;

		IClusterView view = messenger.getView();
		long viewId = view != null ? view.getViewId() : -1;

		while(tries < numRetries) {
			if(ex != null) {
				DIST_LOGGER.log(Level.INFO, "Exception encountered during a broadcasting task. Retrying ...", ex);
				ex = null;
			}

			final IAgent.State messengerState = messenger.getStatus();

			if(messengerState == IAgent.State.STARTED || messengerState == IAgent.State.TRANSIENT) {
				final IClusterView currentView = messenger.getView();
				final long currentViewId = currentView != null ? currentView.getViewId() : -1;
				// Checks if the view has been updated since the last exception.
				if(viewId != currentViewId) {
					// if the view was refreshed then give enough tries to perform the distributed task
					tries = 0;

					// update the current view to perform the safe task
					viewId = currentViewId;
				}

				try {
					return this.task.invoke();
				} catch(Exception e) {
					ex = e;
					this.task.reinitialize();
					tries++;
				}
			} else {
				ex = new QuartetRuntimeException("[" + localAddress + "] Cannot run a broadcasting task with a " + messengerState + " messenger (task is " + task.toString() + ")");
				break;
			}
		}
		DIST_LOGGER.log(Level.SEVERE, "A safe broadcasting task could not be performed", ex);

		completeExceptionally(ex);
		return null;
	}

}
