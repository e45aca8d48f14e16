// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.Iterator;
import java.util.List;

/** A hierarchy whose members form a tree under a root member, one tree depth per level. */
public interface IAxisHierarchy extends IHierarchy {

	Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember parent);

	/** @param depth the depth of the members, -1 for the root member alone */
	List<? extends IAxisMember> retrieveMembers(int depth);
}
