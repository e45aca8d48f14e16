// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.dimension;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

/** An immutable view of a multi-version dimension at an epoch: the versions of its hierarchies. */
public interface IDimensionVersion<H extends IHierarchyVersion> extends IDimension<H> {

	IEpoch getEpoch();
}
