package com.selsaren.messenger.message;

import com.selsaren.messenger.IDistributedHierarchyManager;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.io.Externalizable;
import java.util.List;
import java.util.Properties;

/**
 * Message broadcast when a transaction is committed.
 */
public interface ITransactionCommittedMessage extends Externalizable, IBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager> {

	/**
	 * Initial penultimate epoch, the value -2 means that the first transaction has not an already known epoch.
	 */
	public static final IEpoch PENULTIMATE_EPOCH_INIT = new Epoch(-2L);

	/**
	 * Returns the viewId
	 *
	 * @return the viewId
	 */
	public long getViewId();

	/**
	 * Returns the Epoch of the transaction
	 *
	 * @return the {@link IEpoch} of the transaction
	 */
	public IEpoch getEpoch();

	/**
	 * Returns the Epoch of the previous transaction.
	 *
	 * @return the previous {@link IEpoch}
	 */
	public IEpoch getPreviousEpoch();

	/**
	 * Returns the id of the targeted pivot
	 *
	 * @return the id of the targeted pivot
	 */
	public String getPivotId();

	/**
	 * @return the contributions
	 */
	public List<? extends IHierarchy> getContributions();
	
	/**
	 * @return the removals
	 */
	public List<? extends IHierarchy> getRemovals();
	
	/**
	 * @return the {@link ILocationExpanderFactory} used for removals epoch expanding
	 */
	public ILocationExpanderFactory getRemovedLocationsExpanderFactory();

	/**
	 * @return the properties
	 */
	public Properties getProperties();

	/**
	 * @return whether this message size exceeds the maximum size
	 */
	public boolean isLarge();

}
