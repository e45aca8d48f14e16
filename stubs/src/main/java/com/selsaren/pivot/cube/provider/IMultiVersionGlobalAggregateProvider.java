// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.cube.provider;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.context.IActivePivotContext;

/** An aggregate provider that keeps one version per epoch of its cube. */
public interface IMultiVersionGlobalAggregateProvider {

	void setContext(IActivePivotContext context);

	IGlobalAggregateProviderVersion getMostRecentVersion();

	/** @return the open transaction, created if needed */
	IGlobalAggregateProviderTransaction getOrCreateTransaction();

	/** Commits the open transaction (if any) into a new version, which becomes the most recent one. */
	IGlobalAggregateProviderVersion commit(IEpoch epoch);
}
