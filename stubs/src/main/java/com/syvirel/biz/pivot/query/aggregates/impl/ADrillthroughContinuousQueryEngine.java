// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQueryEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A continuous drillthrough engine that holds its registered queries by id. */
public abstract class ADrillthroughContinuousQueryEngine implements IDrillthroughContinuousQueryEngine {

	protected final Map<Long, IDrillthroughContinuousQuery> drillthroughQueries = new ConcurrentHashMap<>();

	@Override
	public void register(IDrillthroughContinuousQuery query) {
		drillthroughQueries.put(query.getId(), query);
	}

	@Override
	public void unregister(IDrillthroughContinuousQuery query) {
		drillthroughQueries.remove(query.getId());
	}
}
