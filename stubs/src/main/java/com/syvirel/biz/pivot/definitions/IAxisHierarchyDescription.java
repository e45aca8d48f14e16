// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions;

/** The description of an axis hierarchy of a cube. */
public interface IAxisHierarchyDescription {
}
