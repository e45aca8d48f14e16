// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy;

import java.util.List;

public interface IHierarchy {

	String getName();

	IHierarchyInfo getHierarchyInfo();

	/** @return the index of the hierarchy among all the hierarchies of its cube */
	int getOrdinal();

	/** @return the levels, from the top one */
	List<? extends ILevel> getLevels();

	/** @return a hierarchy like this one that holds the given members only (with their ancestors) */
	IHierarchy cloneWithMembers(List<? extends IMember> members);
}
