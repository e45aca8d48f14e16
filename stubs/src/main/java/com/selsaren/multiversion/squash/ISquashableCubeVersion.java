// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.multiversion.squash;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

import java.util.List;

/** A version of a cube: the versions of its hierarchies at one epoch. */
public interface ISquashableCubeVersion {

	/** @return the hierarchy versions, each at the index of its ordinal */
	List<? extends IHierarchyVersion> getHierarchies();
}
