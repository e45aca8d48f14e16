// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.dimension.measure.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.impl.ADimension;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;

import java.util.List;

/** The dimension of the measures: its first hierarchy is the default one. */
public class MeasureDimension extends ADimension<IMeasureHierarchy> {

	public MeasureDimension(List<IMeasureHierarchy> hierarchies, IDimensionInfo info) {
		super(hierarchies, info);
	}

	@Override
	public IMeasureHierarchy getDefaultHierarchy() {
		return hierarchies.get(0);
	}
}
