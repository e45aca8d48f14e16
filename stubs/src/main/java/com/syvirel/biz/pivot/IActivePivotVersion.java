// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;

import java.util.List;

/** An immutable version of a cube. */
public interface IActivePivotVersion extends IActivePivot {

	List<? extends IDimension<? extends IHierarchy>> getDimensions();

	IMeasuresProvider getMeasuresProvider();

	IEpoch getEpoch();

	long getEpochId();

	/** @return the hierarchies of all the dimensions, each at the index of its ordinal */
	List<? extends IHierarchy> getHierarchies();

	/** @return the version of the aggregate provider that computes the aggregates of this version */
	IGlobalAggregateProviderVersion getAggregateProvider();
}
