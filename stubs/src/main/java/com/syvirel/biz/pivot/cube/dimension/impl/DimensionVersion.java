// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.dimension.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

import java.util.List;

/** The versions of the hierarchies of a dimension at an epoch. */
public class DimensionVersion<H extends IHierarchyVersion> extends ADimension<H> implements IDimensionVersion<H> {

	protected final IEpoch epoch;
	protected final int defaultHierarchyIndex;

	public DimensionVersion(List<H> hierarchies, IDimensionInfo info, int defaultHierarchyIndex, IEpoch epoch) {
		super(hierarchies, info);
		this.defaultHierarchyIndex = defaultHierarchyIndex;
		this.epoch = epoch;
	}

	@Override
	public H getDefaultHierarchy() {
		return hierarchies.get(defaultHierarchyIndex);
	}

	@Override
	public IEpoch getEpoch() {
		return epoch;
	}
}
