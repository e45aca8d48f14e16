// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.List;

public interface IMeasureHierarchy extends IHierarchy {

	List<? extends IMeasureMember> retrieveMembers();
}
