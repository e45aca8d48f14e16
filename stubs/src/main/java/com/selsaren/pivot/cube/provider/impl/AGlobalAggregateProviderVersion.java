// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;

/** A version of an aggregate provider, at an epoch, on the provider's base. */
public abstract class AGlobalAggregateProviderVersion<V extends AGlobalAggregateProviderVersion<V, B>, B extends AGlobalAggregateProviderBase>
		extends ATransactionalVersion implements IGlobalAggregateProviderVersion, ISquashableAggregateProviderVersion {

	protected final B base;

	/** The version this one absorbed when versions were squashed, if any */
	protected V squashedVersion;

	public AGlobalAggregateProviderVersion(IEpoch epoch, B base) {
		super(epoch);
		this.base = base;
	}

	@Override
	public IPartitioning getPartitioning() {
		return base.getPartitioning();
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return base.getHierarchicalMapping();
	}

	@Override
	public IInternalAggregatesRetrievalResult retrieveAggregates(IScopedAggregatesRetrievalDescription retrieval) {
		return doRetrieveAggregates(retrieval, createExecutionContext());
	}

	public abstract IAggregateProviderExecutionContext createExecutionContext();

	protected abstract IInternalAggregatesRetrievalResult doRetrieveAggregates(IScopedAggregatesRetrievalDescription retrieval,
			IAggregateProviderExecutionContext executionContext);

	/** Records that this version replaces the one before it. */
	protected void updateAfterSquash(V versionBefore, ATransactionalVersion.Transition transition) {
		this.squashedVersion = versionBefore;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[epoch=" + epoch + "]";
	}
}
