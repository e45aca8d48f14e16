// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

/** An immutable view of a multi-version axis hierarchy at an epoch. */
public interface IAxisHierarchyVersion extends IAxisHierarchy, IHierarchyVersion {
}
