package com.selsaren.distribution;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotTransaction;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Transaction of a distributed pivot. Besides the base transaction, it carries three remote
 * operations: the initial structure commit, the remote commit and member removal. Each can throw
 * MergeException.
 */
public interface IDistributedActivePivotTransaction extends IActivePivotTransaction {
	/**
	 * Performs a remote commit
	 *
	 * @param addedDimensions dimensions automatically added from incoming records
	 * @param removedDimensions dimensions automatically removed from incoming records
	 * @param expanderFactory factory of location expanders
	 * @param epoch advised epoch to set
	 * @param viewId view id
	 * @throws MergeException in case the rare possible failure in the pivot manager
	 */
	void onRemoteCommit(List<List<? extends IDimension<? extends IHierarchy>>> addedDimensions, List<List<? extends IDimension<? extends IHierarchy>>> removedDimensions, ILocationExpanderFactory expanderFactory,
			IEpoch epoch, long viewId, String remoteAddress, String remotePivotId, Properties transactionProperties) throws MergeException;

	/**
	 * Performs the initial commit to create the cube structure
	 *
	 * @param dimensions dimensions owned by the remote application
	 * @throws MergeException in case the rare possible failure in the pivot manager
	 */
	void onInitialRemoteCommit(List<? extends IDimension<? extends IHierarchy>> dimensions, IEpoch epoch, long viewId, String remoteAddress, String applicationId, String remotePivotId, Properties transactionProperties) throws MergeException;

	/**
	 * Perform the REMOVE transaction.
	 * It deletes the members from the dimensions / hierarchies and removes them from the store.  
	 * 
	 * @param membersToRemove
	 * @param viewId
	 * @throws MergeException
	 */
	void removeMembersFromCube(Set<String> membersToRemove, long viewId, boolean removeAllMembers) throws MergeException;

	/**
	 * Narrowed return type, so callers read remote transaction info without a cast.
	 */
	@Override
	IActivePivotRemoteTransactionInfo getTransactionInfo();

	/**
	 * @return remote pivot id per remote address mapping
	 */
	Map<String, String> getRemotePivotIdByAddress();

	/**
	 * Kinds of distributed transaction. The three constants match the three operations declared
	 * above.
	 */
	enum DistributedActivePivotTransactionInfoType {
		INITIAL,
		REMOTE,
		REMOVE
	}

}
