package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IDistributedHierarchyVersion;

/**
 * Immutable and queryable view of a distributed axis hierarchy.
 */
public interface IDistributedAxisHierarchyVersion extends IAxisHierarchyVersion, IDistributedHierarchyVersion {

	
}
