// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesContinuousQuery;

import java.util.Collection;

/** Keeps the continuous aggregates queries of a cube up to date. */
public interface IAggregatesContinuousQueryEngine {

	/** @return the names of the streams whose events update the queries */
	Collection<String> getStreams();

	/** Registers the query: its listeners get its current view (a full refresh), then the cells that each commit changes. */
	void register(AggregatesContinuousQuery query);

	void unregister(AggregatesContinuousQuery query);
}
