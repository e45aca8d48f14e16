// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IHierarchyTransaction;

import java.util.List;

/** A hierarchy that keeps a version per epoch, and a transaction whose commit makes the next version. */
public interface IMultiVersionHierarchy extends IHierarchy {

	IHierarchyVersion getMostRecentVersion();

	/** @return the open transaction, or null */
	IHierarchyTransaction getTransaction();

	IHierarchyTransaction getOrCreateTransaction();

	/** Commits the open transaction, if any, and makes the version of the epoch the most recent one. */
	IHierarchyVersion commit(IEpoch epoch);

	void rollback();

	/** @return the members of the most recent version at a depth (-1 for the root member) */
	List<? extends IMember> retrieveMembers(int depth);

	/** @return the members of the most recent version on a path of discriminators (null for any, or a collection of them) */
	List<? extends IMember> retrieveMembers(Object[] path);
}
