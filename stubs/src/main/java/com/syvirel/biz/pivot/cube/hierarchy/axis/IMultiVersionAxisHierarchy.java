// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

public interface IMultiVersionAxisHierarchy extends IMultiVersionHierarchy {

	@Override
	IAxisHierarchyVersion getMostRecentVersion();

	@Override
	IAxisHierarchyTransaction getTransaction();

	@Override
	IAxisHierarchyTransaction getOrCreateTransaction();
}
