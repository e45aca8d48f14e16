// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.dimension;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.List;
import java.util.Properties;

public interface IDimension<T extends IHierarchy> {

	String getName();

	Properties getProperties();

	int getOrdinal();

	IDimensionInfo getDimensionInfo();

	List<T> getHierarchies();

	T getDefaultHierarchy();
}
