// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.selsaren.pivot.hierarchy.IMeasureHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

public interface IMultiVersionMeasureHierarchy extends IMultiVersionHierarchy, IMeasureHierarchy {

	@Override
	IMeasureHierarchyVersion getMostRecentVersion();

	@Override
	IMeasureHierarchyTransaction getTransaction();

	@Override
	IMeasureHierarchyTransaction getOrCreateTransaction();
}
