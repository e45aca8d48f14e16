// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.List;

/** Creates location expanders for given hierarchies. */
public interface ILocationExpanderFactory {

	ILocationExpander create(List<? extends IHierarchy> hierarchies);

	/** @return a factory whose expanders expand as both this factory's and the other's */
	ILocationExpanderFactory merge(ILocationExpanderFactory other);
}
