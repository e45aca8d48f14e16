// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy;

public interface IHierarchy {

	String getName();

	IHierarchyInfo getHierarchyInfo();

	/** @return the index of the hierarchy among all the hierarchies of its cube */
	int getOrdinal();
}
