package com.selsaren.pivot.hierarchy;

import com.selsaren.distribution.IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.Properties;
import java.util.Set;

/**
 * The transaction of a hierarchy of a query cube: it merges the members that the data cubes contribute or remove.
 */
public interface IDistributedHierarchyTransaction extends IHierarchyTransaction {

	/**
	 * Gives the transaction what a data cube contributes and removes.
	 *
	 * @param infoTypes The kind of the remote transaction
	 * @param contributions The hierarchy holding the contributed members, or <code>null</code>
	 * @param removals The hierarchy holding the removed members, or <code>null</code>
	 * @param remoteAddress The address of the data cube
	 * @param remotePivotId The id of the data cube
	 * @param collectRemovedMembers Whether the removed members are collected
	 * @param properties The properties of the remote transaction
	 */
	void setTransactionData(DistributedActivePivotTransactionInfoType infoTypes, IHierarchy contributions, IHierarchy removals, String remoteAddress,
			String remotePivotId, boolean collectRemovedMembers, Properties properties);

	/**
	 * Removes the contributions of data cubes.
	 *
	 * @param addresses The addresses of the data cubes
	 */
	void removeMembers(Set<String> addresses);

	/**
	 * @return Whether the commit of this transaction changes the schema of the hierarchy
	 */
	boolean willSchemaChange();

}
