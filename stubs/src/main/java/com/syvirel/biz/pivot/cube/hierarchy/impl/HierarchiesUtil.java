// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;

public final class HierarchiesUtil {

	private HierarchiesUtil() {
	}

	public static boolean isMeasureHierarchy(IHierarchy hierarchy) {
		return hierarchy instanceof IMeasureHierarchy;
	}
}
