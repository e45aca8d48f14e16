// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;

/** A cube that holds versions, epochs and transactions. */
public interface IMultiVersionActivePivot extends IActivePivot, ISessionProvider<IActivePivotSession> {

	IActivePivotVersion getMostRecentVersion();

	IActivePivotVersion getHead();

	IActivePivotVersion getHead(String branch) throws UnknownBranchException;

	IActivePivotTransaction getTransaction();

	IActivePivotTransaction getOrCreateTransaction();

	IActivePivotVersion commit(IEpoch epoch);

	boolean isDistributed();
}
