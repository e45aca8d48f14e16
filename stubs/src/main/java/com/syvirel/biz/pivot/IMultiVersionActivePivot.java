// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.fwk.IAgent;

import java.util.Collection;

/** A cube: an agent that holds its versions by epoch and branch, its open transaction and its transaction listeners. */
public interface IMultiVersionActivePivot extends IActivePivot, IAgent, ISessionProvider<IActivePivotSession> {

	IActivePivotVersion getMostRecentVersion();

	/** @return the head version of the master branch */
	IActivePivotVersion getHead();

	IActivePivotVersion getHead(String branch) throws UnknownBranchException;

	/** @return the open transaction, null if none */
	IActivePivotTransaction getTransaction();

	IActivePivotTransaction getOrCreateTransaction();

	/** Commits the open transaction as the version of that epoch. */
	IActivePivotVersion commit(IEpoch epoch);

	boolean isDistributed();

	/** @return the listeners told of the transactions, to which one may add */
	Collection<ITransactionListener<?>> getListeners();
}
