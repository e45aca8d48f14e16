// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube;

import com.selsaren.multiversion.squash.ISquashableCubeVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.List;

/** The multi-version dimensions of a cube; the measure dimension comes first. */
public interface IMultiVersionCube {

	List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> getDimensions();

	/** @return the hierarchies of all the dimensions, each at the index of its ordinal */
	List<? extends IMultiVersionHierarchy> getHierarchies();

	/** @return the most recent versions of the dimensions */
	ISquashableCubeVersion getMostRecentVersion();

	/** @return the aggregate provider of the cube */
	IMultiVersionGlobalAggregateProvider getAggregateProvider();
}
