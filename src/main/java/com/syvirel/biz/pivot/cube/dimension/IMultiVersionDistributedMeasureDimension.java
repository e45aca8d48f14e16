package com.syvirel.biz.pivot.cube.dimension;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionDistributedMeasureHierarchy;

/**
 * Extension of IMultiVersionDistributedDimension for the measure dimension.
 */
public interface IMultiVersionDistributedMeasureDimension extends IMultiVersionDistributedDimension<IMultiVersionDistributedMeasureHierarchy> { }
