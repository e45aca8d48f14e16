// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotTransaction;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.impl.ActivePivotContext;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cube built on its base: it holds the open transaction, the head version of each branch and the most recent version. */
public class MultiVersionActivePivot implements IMultiVersionActivePivot {

	protected final ActivePivotBase base;
	protected IActivePivotTransaction transaction;
	protected final Map<String, IActivePivotVersion> heads = new ConcurrentHashMap<>();
	protected volatile IActivePivotVersion latest;
	protected final IActivePivotContext context = new ActivePivotContext();

	public MultiVersionActivePivot(ActivePivotBase base) {
		this.base = base;
		base.mvPivot = this;
	}

	public ActivePivotBase getBase() {
		return base;
	}

	@Override
	public String getId() {
		return base.getId();
	}

	@Override
	public IActivePivotDescription getDescription() {
		return base.description;
	}

	@Override
	public IActivePivotContext getContext() {
		return context;
	}

	@Override
	public IActivePivotSession getSession() {
		return new ActivePivotSession(this);
	}

	@Override
	public boolean isDistributed() {
		return false;
	}

	@Override
	public IActivePivotVersion getMostRecentVersion() {
		return latest;
	}

	@Override
	public IActivePivotVersion getHead() {
		return heads.get(IEpoch.MASTER_BRANCH_NAME);
	}

	@Override
	public IActivePivotVersion getHead(String branch) throws UnknownBranchException {
		final IActivePivotVersion head = heads.get(branch);
		if (head == null && !IEpoch.MASTER_BRANCH_NAME.equals(branch)) {
			throw new UnknownBranchException(branch);
		}
		return head;
	}

	@Override
	public synchronized IActivePivotTransaction getTransaction() {
		return transaction;
	}

	@Override
	public synchronized IActivePivotTransaction getOrCreateTransaction() {
		if (transaction == null) {
			transaction = createNewTransaction();
		}
		return transaction;
	}

	/** Makes the open transaction the head version of the epoch's branch and the most recent version. */
	@Override
	public synchronized IActivePivotVersion commit(IEpoch epoch) {
		final IActivePivotVersion version = createVersion(epoch, transaction);
		transaction = null;
		heads.put(epoch.getBranch(), version);
		latest = version;
		return version;
	}

	protected IActivePivotTransaction createNewTransaction() {
		throw new UnsupportedOperationException("The plain cube " + getId() + " takes no transaction");
	}

	protected IActivePivotVersion createVersion(IEpoch epoch, IActivePivotTransaction transaction) {
		throw new UnsupportedOperationException("The plain cube " + getId() + " makes no version");
	}

	/** @return a new map of the monitored children, to which a sub-class adds its own */
	public Map<String, IMonitoredComponent> getMonitoredChildren() {
		return new HashMap<>();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getId() + "]";
	}
}
