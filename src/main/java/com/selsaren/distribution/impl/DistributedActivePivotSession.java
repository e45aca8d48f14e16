/*
 * Session for one version of a distributed cube together with its multi-version cube. The getters
 * narrow the parent's pivot fields to the distributed types.
 */
package com.selsaren.distribution.impl;

import com.selsaren.distribution.IDistributedActivePivotSession;
import com.selsaren.multiversion.squash.ISquashableCubeVersion;
import com.selsaren.pivot.impl.DistributedActivePivotVersion;
import com.selsaren.pivot.impl.MultiVersionDistributedActivePivot;
import com.syvirel.biz.pivot.impl.ActivePivotSession;

/**
 * Session that is bound to a {@link MultiVersionDistributedActivePivot} and one of its
 * {@link DistributedActivePivotVersion}.
 */
public class DistributedActivePivotSession extends ActivePivotSession implements IDistributedActivePivotSession {

	/**
	 * The constructor's parameter types are what make the casts in the two getters hold.
	 */
	public DistributedActivePivotSession(DistributedActivePivotVersion pivot, MultiVersionDistributedActivePivot mvPivot, ISquashableCubeVersion cube) {
		// No LiveCube in distribution.
		super(pivot, mvPivot, null, cube);
	}

	@Override
	public DistributedActivePivotVersion getActivePivot() {
		// Narrowing cast, valid as long as pivot still holds the version given to the constructor.
		return (DistributedActivePivotVersion) pivot;
	}

	@Override
	public MultiVersionDistributedActivePivot getMultiVersionActivePivot() {
		return (MultiVersionDistributedActivePivot) mvPivot;
	}

}
