// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.hierarchy;

import com.selsaren.multiversion.IEpoch;

/** The open transaction of a multi-version hierarchy: its commit makes the next version. */
public interface IHierarchyTransaction {

	/** Applies the changes to the base of the hierarchy, before the version of the epoch is made. */
	void prepareCommit(IEpoch epoch);

	void commit(IEpoch epoch);

	void rollback();
}
