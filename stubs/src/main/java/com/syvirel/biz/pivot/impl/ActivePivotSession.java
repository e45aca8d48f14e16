// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;

/** A session on a cube. */
public class ActivePivotSession implements IActivePivotSession {

	protected final IMultiVersionActivePivot pivot;

	public ActivePivotSession(IMultiVersionActivePivot pivot) {
		this.pivot = pivot;
	}

	@Override
	public IMultiVersionActivePivot getMultiVersionActivePivot() {
		return pivot;
	}

	@Override
	public String toString() {
		return "Session on " + pivot.getId();
	}
}
