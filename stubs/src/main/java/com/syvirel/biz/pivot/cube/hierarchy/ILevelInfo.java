// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy;

public interface ILevelInfo {

	IHierarchyInfo getHierarchyInfo();
}
