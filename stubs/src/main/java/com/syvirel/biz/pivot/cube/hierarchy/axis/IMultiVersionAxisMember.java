// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis;

import java.util.Collection;

/** A member of a multi-version axis hierarchy: it exists at some epochs, and has children. */
public interface IMultiVersionAxisMember {

	/** @return the member as seen by the versions */
	IAxisMember getUnderlying();

	/** @return whether the member exists at the epoch */
	boolean exists(long epoch);

	/** @return all the children ever added, whatever their existence */
	<M extends IMultiVersionAxisMember> Collection<M> getChildren();
}
