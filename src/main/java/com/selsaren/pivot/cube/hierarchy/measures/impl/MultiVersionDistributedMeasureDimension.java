/*
 * Represents a measure dimension built from multi-version distributed measure hierarchies, with
 * construction handed to its parent dimension class. Its one override builds a copy that has a
 * freshly built measure dimension info, a clone of the first hierarchy at ordinal 0, the current
 * epoch, and this dimension's base merged in.
 */
package com.selsaren.pivot.cube.hierarchy.measures.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.dimension.impl.MultiVersionDistributedDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDistributedDimension;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDistributedMeasureDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionDistributedHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IDistributedMeasureHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionDistributedMeasureHierarchy;

import java.util.Collections;
import java.util.List;

/**
 * Distributed Multiversion measure dimension
 */
public class MultiVersionDistributedMeasureDimension extends
		MultiVersionDistributedDimension<IMultiVersionDistributedMeasureHierarchy, IDistributedMeasureHierarchyVersion>
		implements IMultiVersionDistributedMeasureDimension {

	/**
	 * Passes a fixed 0 as the last parent argument; the epoch constructor below passes the same
	 * value after the epoch.
	 */
	public MultiVersionDistributedMeasureDimension(List<IMultiVersionDistributedMeasureHierarchy> hierarchies,
			IDimensionInfo dimensionInfo) {
		super(hierarchies, dimensionInfo, 0);
	}

	public MultiVersionDistributedMeasureDimension(List<IMultiVersionDistributedMeasureHierarchy> hierarchies,
			IDimensionInfo dimensionInfo, IEpoch initialEpoch) {
		super(hierarchies, dimensionInfo, initialEpoch, 0);
	}

	@Override
	public IMultiVersionDistributedDimension<? extends IMultiVersionDistributedHierarchy> cloneWithOrdinal(int dimOrdinal, int hierOrdinal) {
		final IDimensionInfo newMeasureDimensionInfo = HierarchiesUtil.buildMeasureDimensionInfo();
		// Only the first hierarchy is cloned, so the list must hold at least one, or get(0) throws
		// IndexOutOfBoundsException; the clone takes ordinal 0 and the new info.
		final IMultiVersionDistributedMeasureHierarchy measureHier = (IMultiVersionDistributedMeasureHierarchy) getHierarchies().get(0)
				.cloneWithNewOrdinalAndDimensionInfo(0, newMeasureDimensionInfo);
		// The clone starts at this dimension's most recent epoch, not at an initial one.
		final MultiVersionDistributedMeasureDimension clonedDim = new MultiVersionDistributedMeasureDimension(
				Collections.singletonList(measureHier),
				newMeasureDimensionInfo,
				getMostRecentVersion().getEpoch());
		// Merges this dimension's base into the clone, which must already exist.
		clonedDim.mergeBase(this);
		return clonedDim;
	}
}
