package com.syvirel.biz.pivot.cube.hierarchy;

import com.selsaren.pivot.hierarchy.IDistributedHierarchyTransaction;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;

/**
 * Distributed version of the hierarchy.
 *
 */
public interface IMultiVersionDistributedHierarchy extends IMultiVersionHierarchy {

	/**
	 * Getter for the most recently committed version.
	 *
	 * @return Most recently committed version.
	 */
	@Override
	IDistributedHierarchyVersion getMostRecentVersion();
	
	/**
	 * Getter for the current transaction of this.
	 *
	 * @return Current transaction of this.
	 */
	@Override
	IDistributedHierarchyTransaction getTransaction();
	
	/**
	 * Getter for the current transaction of this if it exists;creates it if not.
	 *
	 * @return Existing (or newly created) transaction of this.
	 */
	@Override
	IDistributedHierarchyTransaction getOrCreateTransaction();
	
	/**
	 * Creates a copy of this hierarchy.
	 *
	 * @param newOrdinal Ordinal of the hierarchy in the dimension.
	 * @param newDimensionInfo Information describing the dimension of the hierarchy.
	 * @return Cloned hierarchy.
	 */
	IMultiVersionDistributedHierarchy cloneWithNewOrdinalAndDimensionInfo(int newOrdinal, IDimensionInfo newDimensionInfo);

}
