// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;

public interface IHierarchyInfo {

	String getName();

	IDimensionInfo getDimensionInfo();

	/** @return the index of the hierarchy among all the hierarchies of its cube */
	int getOrdinal();
}
