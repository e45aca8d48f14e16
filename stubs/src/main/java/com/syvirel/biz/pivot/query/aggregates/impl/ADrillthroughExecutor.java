// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;

/** A drillthrough executor on the version that a session reads. */
public abstract class ADrillthroughExecutor<S extends IActivePivotSession> implements IDrillthroughExecutor {

	protected final S session;

	/** @param settings the executor's settings in the engine: the stand-in has none, it ignores them */
	protected ADrillthroughExecutor(S session, Object settings) {
		this.session = session;
	}
}
