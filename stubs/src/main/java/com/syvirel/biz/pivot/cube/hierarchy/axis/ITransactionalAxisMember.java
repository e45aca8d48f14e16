// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis;

/** A member of a hierarchy being built (a contribution or a delta), with its children and contributor count. */
public interface ITransactionalAxisMember extends IParentAxisMember {

	/** @return the parent member, null for the root and the members of the first level */
	IParentAxisMember getParent();

	/** @return the depth of the deepest level of the member's hierarchy */
	int getDeepestLevel();

	/** @return how many facts (leaves) contribute to the member */
	long getContributorsCount();

	boolean isLeaf();

	/** @return the child with that name, or null */
	ITransactionalAxisMember retrieveChild(String name);
}
