// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis;

public interface ITransactionalAxisMember extends IAxisMember {

	/** @return the parent member, null for the root */
	IAxisMember getParent();

	/** @return the depth of the deepest level of the member's hierarchy */
	int getDeepestLevel();
}
