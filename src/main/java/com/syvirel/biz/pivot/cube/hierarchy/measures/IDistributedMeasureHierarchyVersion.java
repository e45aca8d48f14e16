/*
 * Marks a measure hierarchy version that is also distributed by joining both contracts, with no
 * members of its own.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.cube.hierarchy.IDistributedHierarchyVersion;

public interface IDistributedMeasureHierarchyVersion extends
		IMeasureHierarchyVersion,
		IDistributedHierarchyVersion {

}
