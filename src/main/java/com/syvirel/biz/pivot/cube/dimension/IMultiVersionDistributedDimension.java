package com.syvirel.biz.pivot.cube.dimension;

import com.selsaren.distribution.IDistributedActivePivotTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionDistributedHierarchy;

import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Distributed version of {@link IDimension dimension}.
 *
 * @param <H> The hierarchy type of the dimension.
 *
 */
public interface IMultiVersionDistributedDimension<H extends IMultiVersionDistributedHierarchy> extends IMultiVersionDimension<H> {

	/**
	 * Defined the transaction to be run on the input hierarchies.
	 * @param type type of transaction
	 * @param thisDimension the current dimension in which this is executed.
	 * @param otherDimension the dimension related to this transaction, null otherwise.
	 * @param contributorId if contributor is set, locations may be null.
	 * @param transactionId the transactionId used.
	 * @param isRollback true if this has to be rollback at the end.
	 * @param locations the locations of the transaction
	 * @return true if this dimension is impacted by this transaction.
	 */
	public boolean setTransactionData(IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType type, IDimension<? extends IHierarchy> thisDimension , IDimension<? extends IHierarchy> otherDimension, String contributorId, String transactionId, boolean isRollback, Properties locations);

	/**
	 * Remove the input members from all levels member.
	 * @param dimMembersToremove the dimension members to remove.
	 * @param newHierarchies the subhierarchy for new members.
	 * @return true if something has been removed.
	 */
	public boolean removeMembers(Set<String> dimMembersToremove, List<IHierarchy> newHierarchies);

	/**
	 * Getter for all contributors impacting this dimension.
	 * @return nonnull collections of contributions.
	 */
	public Collection<String> getContributors();
	
	IMultiVersionDistributedDimension<? extends IMultiVersionDistributedHierarchy> cloneWithOrdinal(int dimensionOrdinal, int hierarchyStartingOrdinal);
	
}
