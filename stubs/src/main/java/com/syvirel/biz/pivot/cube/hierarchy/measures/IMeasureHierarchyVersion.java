// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

/** The measures of a multi-version measure hierarchy at an epoch. */
public interface IMeasureHierarchyVersion extends IMeasureHierarchy, IHierarchyVersion {
}
