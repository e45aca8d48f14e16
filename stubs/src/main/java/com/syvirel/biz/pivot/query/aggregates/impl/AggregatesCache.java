// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** The cache of the aggregates of a cube version: which measures it may hold and the streams that invalidate them. */
public class AggregatesCache<T extends ICachedAggregates> {

	protected final List<IMeasureMember> measures;

	/** The continuous query handler keys of each measure */
	protected final Map<String, List<String>> handlersDependencies;

	protected final Collection<String> streams;

	protected final IAggregatesCacheDescription description;

	/** Whether the cache holds the aggregates of the cube's own provider */
	protected final boolean cacheLocalAggregates;

	public AggregatesCache(Collection<? extends IMeasureMember> measures, Map<String, List<String>> handlersDependencies, Collection<String> streams,
			IAggregatesCacheDescription description, boolean cacheLocalAggregates) {
		this.measures = new ArrayList<>(measures);
		this.handlersDependencies = handlersDependencies;
		this.streams = streams;
		this.description = description;
		this.cacheLocalAggregates = cacheLocalAggregates;
	}

	@Override
	public String toString() {
		return "AggregatesCache[measures=" + measures.size() + ", streams=" + streams + ", local=" + cacheLocalAggregates + "]";
	}
}
