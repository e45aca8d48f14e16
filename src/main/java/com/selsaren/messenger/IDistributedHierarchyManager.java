package com.selsaren.messenger;

import com.selsaren.distribution.IMultiVersionDistributedActivePivot;
import com.selsaren.messenger.message.IInitialDiscoveryMessage;
import com.selsaren.messenger.message.ITransactionCommittedMessage;
import com.selsaren.messenger.message.impl.CompositeDiscoveryMessage;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

/**
 * An IDistributedHierarchyManager is in charge of listening to the down instances and applying messages when necessary.
 * 
 *
 */
public interface IDistributedHierarchyManager extends IMonitoredComponent, IDistributedAgent {

	public final static String DEFAULT_PLUGIN_KEY = "DEFAULT_DISTRIBUTED_HIERARCHY_MANAGER";

	/**
	 * Get the underlying pivot
	 *
	 * @return the Pivot
	 */
	IMultiVersionDistributedActivePivot getPivot();

	/**
	 * Apply the initial discovery message asynchronously
	 * @param message the discovery message to apply
	 */
	void applyInitialDiscoveryMessageAsync(CompositeDiscoveryMessage message);

	/**
	 * Apply the initial discovery message asynchronously
	 * @param message the discovery message to apply
	 */
	void applyInitialDiscoveryMessageAsync(IInitialDiscoveryMessage message);

	/**
	 * Apply the new remote transaction message asynchronously
	 *
	 * @param message the transaction message to apply
	 */
	void applyRemoteTransactionAsync(final ITransactionCommittedMessage message);

	/**
	 * Get the most recent acknowledged epoch of a sender (can be called asynchronously)
	 *
	 * @param sender the name of the sender
	 * @return the most recent acknowledged epoch
	 */
	IEpoch getMostRecentAcknowledgedEpoch(final String sender);

	/**
	 * Test if the initial discovery message has been applied.
	 *
	 * @param sender the name of the sender
	 * @return true if it has, false otherwise
	 */
	boolean isDiscoveryApplied(final String sender);

	/**
	 * This deterministic probe will always return the same result for the same input
	 *
	 * @param sender the name of the sender
	 * @return false if this the sender is currently trying to apply a transaction message (as it it would break the continuity of epochs)
	 */
	boolean canReceiveDiscoveryMessage(String sender);

	/**
	 * Interface of a distributed exception handler that will receive all exceptions due to the distribution framework (synchronization problems, ...)
	 */
	@FunctionalInterface
	public interface IDistributedExceptionHandler {

		void handle(final Throwable throwable);
		
	}
}
