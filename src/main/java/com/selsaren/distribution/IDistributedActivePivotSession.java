package com.selsaren.distribution;

import com.syvirel.biz.pivot.IActivePivotSession;

/**
 * Active Pivot session for the Messenger and Paginator distribution modules.
 */
public interface IDistributedActivePivotSession extends IActivePivotSession {

	/**
	 * @return latest remote {@link IDistributedActivePivotVersion} (see {@link IMultiVersionDistributedActivePivot#onRemoteCommit}).
	 */
	@Override
	IDistributedActivePivotVersion getActivePivot();
	
	@Override
	IMultiVersionDistributedActivePivot getMultiVersionActivePivot();
}
