// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.postprocessing;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.util.List;

/** A post-processor whose computation at a location can be split along the members of some levels. */
public interface IPartitionedPostProcessor<OutputType> extends IPostProcessor<OutputType> {

	/** @return the levels along which the computation at the location can be split */
	List<? extends ILevelInfo> getPartitioningLevels(ILocation location);
}
