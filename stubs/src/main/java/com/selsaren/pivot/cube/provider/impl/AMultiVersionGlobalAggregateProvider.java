// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.syvirel.biz.pivot.context.IActivePivotContext;

/** An aggregate provider whose transactions commit into new versions. */
public abstract class AMultiVersionGlobalAggregateProvider<B extends AGlobalAggregateProviderBase, V extends AGlobalAggregateProviderVersion<V, B>>
		implements IMultiVersionGlobalAggregateProvider {

	protected B base;

	protected volatile V latest;

	protected IGlobalAggregateProviderTransaction transaction;

	protected IActivePivotContext context;

	@Override
	public void setContext(IActivePivotContext context) {
		this.context = context;
	}

	protected void setLatest(V latest) {
		this.latest = latest;
	}

	@Override
	public V getMostRecentVersion() {
		return latest;
	}

	@Override
	public synchronized IGlobalAggregateProviderTransaction getOrCreateTransaction() {
		if (transaction == null) {
			transaction = createNewTransaction();
		}
		return transaction;
	}

	@Override
	public synchronized V commit(IEpoch epoch) {
		final IGlobalAggregateProviderTransaction committed = transaction;
		transaction = null;
		if (committed != null) {
			committed.commit(epoch);
		}
		setLatest(createVersion(epoch, committed));
		return latest;
	}

	protected abstract IGlobalAggregateProviderTransaction createNewTransaction();

	/** @return the version made by a transaction (null if there was none) on top of the latest version */
	protected abstract V createVersion(IEpoch epoch, IGlobalAggregateProviderTransaction transaction);
}
