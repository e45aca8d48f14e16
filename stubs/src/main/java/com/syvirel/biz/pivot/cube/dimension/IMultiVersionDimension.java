// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.dimension;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

/** A dimension of multi-version hierarchies, with a version per epoch. */
public interface IMultiVersionDimension<T extends IHierarchy> extends IDimension<T> {

	IDimensionVersion<? extends IHierarchyVersion> getMostRecentVersion();

	/** Commits the hierarchies at the epoch and makes their versions the most recent version of the dimension. */
	IDimensionVersion<? extends IHierarchyVersion> commit(IEpoch epoch);

	/** Rolls back the transactions of the hierarchies. */
	void rollback();
}
