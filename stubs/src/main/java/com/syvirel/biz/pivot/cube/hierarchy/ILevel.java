// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy;

public interface ILevel {

	ILevelInfo getLevelInfo();

	String getName();

	ILevelInfo.LevelType getType();

	IHierarchyInfo getHierarchyInfo();
}
