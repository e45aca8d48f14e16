// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis;

import java.util.Map;

/** A member that holds children: the root member or a member of a level. */
public interface IParentAxisMember extends IAxisMember {

	/** @return the children by discriminator */
	Map<Object, ? extends ITransactionalAxisMember> getChildren();
}
