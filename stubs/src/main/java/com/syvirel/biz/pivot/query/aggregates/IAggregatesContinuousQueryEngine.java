// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

import java.util.Collection;

/** Keeps the continuous aggregates queries of a cube up to date. */
public interface IAggregatesContinuousQueryEngine {

	/** @return the names of the streams whose events update the queries */
	Collection<String> getStreams();
}
