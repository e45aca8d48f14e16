// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.impl;

import com.selsaren.multiversion.squash.ISquashableCubeVersion;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;

/** A session on a version of a cube: queries in the session read that version. */
public class ActivePivotSession implements IActivePivotSession {

	protected final ActivePivotVersion pivot;
	protected final MultiVersionActivePivot mvPivot;
	/** The version of the multi-version cube that the session reads, null for a cube built from its facts. */
	protected final ISquashableCubeVersion cube;
	protected IDrillthroughExecutor drillthroughExecutor;

	/** @param liveCube a live view of the cube to follow: the stand-in has none, it must be null */
	public ActivePivotSession(ActivePivotVersion pivot, MultiVersionActivePivot mvPivot, Object liveCube, ISquashableCubeVersion cube) {
		if (liveCube != null) {
			throw new IllegalArgumentException("No live cube in the stand-in: " + liveCube);
		}
		this.pivot = pivot;
		this.mvPivot = mvPivot;
		this.cube = cube;
	}

	@Override
	public ActivePivotVersion getActivePivot() {
		return pivot;
	}

	@Override
	public IMultiVersionActivePivot getMultiVersionActivePivot() {
		return mvPivot;
	}

	/** @return the drillthrough executor of the version, created on first use */
	@Override
	public synchronized IDrillthroughExecutor getDrillthroughExecutor() {
		if (drillthroughExecutor == null) {
			drillthroughExecutor = pivot.createDrillthroughExecutor(this);
		}
		return drillthroughExecutor;
	}

	@Override
	public String toString() {
		return "Session on " + pivot.getId() + " at epoch " + pivot.getEpochId();
	}
}
