package com.selsaren.pivot.hierarchy;

import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;

/**
 * The transaction of an axis hierarchy of a query cube, with the members it adds and removes.
 */
public interface IDistributedAxisHierarchyTransaction extends IDistributedHierarchyTransaction, IAxisHierarchyTransaction {

	/**
	 * @return The members added by the transaction, by path
	 */
	IAxisHierarchyCollector getAddedDelta();

	/**
	 * @return The members whose contributions are removed by the transaction, by path
	 */
	IAxisHierarchyCollector getRemovedDelta();

	/**
	 * @return The members removed by the transaction, by path
	 */
	IAxisHierarchyCollector getRemovedDeltaWithRemovedMembers();

	/**
	 * @return The members added by the transaction
	 */
	List<? extends IMember> getAddedMembers();

	/**
	 * @return The members removed by the transaction
	 */
	List<? extends IMember> getRemovedMembers();

}
