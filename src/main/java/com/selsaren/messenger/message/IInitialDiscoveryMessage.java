package com.selsaren.messenger.message;

import com.selsaren.messenger.IDistributedHierarchyManager;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.io.Externalizable;
import java.util.List;

public interface IInitialDiscoveryMessage extends Externalizable, IBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager> {

	/**
	 * Returns the viewId
	 *
	 * @return the viewId
	 */
	public long getViewId();

	/**
	 * Returns the currentEpoch of the master application
	 *
	 * @return the currentEpoch of the master application
	 */
	public IEpoch getEpoch();

	/**
	 * Returns the id of the targeted pivot
	 *
	 * @return the id of the targeted pivot
	 */
	public String getPivotId();

	/**
	 * Returns the id of the targeted application
	 *
	 * @return the id of the targeted application
	 */
	public String getApplicationId();

	/**
	 * Returns the dimensions that will be discovered with this message.
	 * 
	 * @return The dimensions that will be discovered with this message.
	 */
	public List<? extends IDimension<? extends IHierarchy>> getDimensions();
	
	/**
	 * Returns true if this discovery message contains no dimensions.
	 * 
	 * @return true if this discovery message contains no dimensions.
	 */
	public boolean isEmtpy();
	
	/**
	 * Returns whether this message is a schema discovery.
	 * 
	 * @return whether this message is a schema discovery
	 */
	public boolean isSchemaDiscovery();

}
