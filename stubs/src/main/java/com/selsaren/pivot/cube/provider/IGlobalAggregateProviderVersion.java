// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.cube.provider;

import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;

/** A version of an aggregate provider: it computes the aggregates of a version of a cube. */
public interface IGlobalAggregateProviderVersion {

	IPartitioning getPartitioning();

	IHierarchicalMapping getHierarchicalMapping();

	/** @return the values of the measures at each point of the retrieval's scope that has values */
	IInternalAggregatesRetrievalResult retrieveAggregates(IScopedAggregatesRetrievalDescription retrieval);
}
