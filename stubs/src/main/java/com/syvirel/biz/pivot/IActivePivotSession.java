// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

/** A session on a cube. */
public interface IActivePivotSession {

	IMultiVersionActivePivot getMultiVersionActivePivot();
}
