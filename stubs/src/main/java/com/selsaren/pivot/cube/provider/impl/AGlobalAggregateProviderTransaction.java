// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;

/** A transaction of an aggregate provider: it collects the contributions of the facts added by the transaction. */
public abstract class AGlobalAggregateProviderTransaction<B extends AGlobalAggregateProviderBase, C extends IGlobalAggregateCollector>
		implements IGlobalAggregateProviderTransaction {

	protected final B base;

	protected C contributionCollector;

	public AGlobalAggregateProviderTransaction(B base) {
		this.base = base;
	}

	/** @return the collector of the contributions of the transaction, created if needed */
	public C getContributionCollector() {
		if (contributionCollector == null) {
			contributionCollector = createContributionCollector();
		}
		return contributionCollector;
	}

	protected abstract C createContributionCollector();

	protected abstract C createRemovalCollector();
}
