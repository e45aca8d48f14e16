// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;

/** A session on a version of a cube. */
public interface IActivePivotSession {

	IActivePivotVersion getActivePivot();

	IMultiVersionActivePivot getMultiVersionActivePivot();

	IDrillthroughExecutor getDrillthroughExecutor();
}
