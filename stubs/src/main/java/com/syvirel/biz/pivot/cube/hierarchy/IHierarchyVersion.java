// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy;

import com.selsaren.multiversion.IEpoch;

/** An immutable view of a multi-version hierarchy at an epoch. */
public interface IHierarchyVersion extends IHierarchy {

	IEpoch getEpoch();
}
