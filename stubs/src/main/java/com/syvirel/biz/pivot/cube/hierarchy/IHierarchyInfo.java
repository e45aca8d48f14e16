// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;

import java.util.Properties;

public interface IHierarchyInfo {

	String getName();

	Properties getProperties();

	IDimensionInfo getDimensionInfo();

	/** @return the index of the hierarchy among all the hierarchies of its cube */
	int getOrdinal();

	String getFolder();

	boolean isVisible();
}
