/*
 * Handles a restart order: on the node that executes it, the message looks up that node's
 * distributed messenger through the session and schedules a restart of that messenger on the
 * messenger's executor service. The sender's reply processing only logs that the order was
 * delivered. Copies made for remote execution are clones of this message.
 */
package com.selsaren.messenger.impl;

import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.ICurrentInstanceAware;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.impl.ASyncBroadcastMessage;
import com.selsaren.pivot.impl.MultiVersionDataActivePivot;
import com.syvirel.biz.pivot.IActivePivotSession;

import java.util.Collection;
import java.util.concurrent.RecursiveAction;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestartOrderMessage extends ASyncBroadcastMessage<IActivePivotSession, Void, Void, Void>
implements ICurrentInstanceAware {

	private static final transient Logger DIST_LOGGER = MessagesDistribution.getLogger(RestartOrderMessage.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Void compute(IActivePivotSession session) {
		// The cast assumes the session's multi-version pivot is a MultiVersionDataActivePivot; any
		// other implementation throws a ClassCastException here.
		final IDistributedMessenger<IActivePivotSession> messenger =
				((MultiVersionDataActivePivot)session.getMultiVersionActivePivot()).getMessenger();

		DIST_LOGGER.log(Level.INFO,
				"The instance at address " + broadcastingAddress + " sends a restart order to " + currentAddress +
				". The messenger " + messenger + " is going to restart.");

		// The restart runs asynchronously on the messenger's executor service.
		messenger.getExecutorService().submitAction(new RecursiveAction() {

			private static final long serialVersionUID = -1L;

			/**
			 * {@inheritDoc}
			 * @see java.util.concurrent.RecursiveAction#compute()
			 */
			@Override
			protected void compute() {
				messenger.restart();
			}
		});
		// The submitted action runs later, so compute returns without waiting for the restart to
		// finish.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Void processReplies(Collection<IBroadcastResult<Void>> answers) throws Exception {

		// The answers carry only Void results, so nothing is combined; this line records delivery
		// alone.
		DIST_LOGGER.log(Level.INFO, this + " was successfully transmitted.");

		return null;
	}

	@Override
	public IBroadcastMessage<IActivePivotSession, Void, Void, Void> copyForRemoteExecution() {
		return this.clone();
	}
}
