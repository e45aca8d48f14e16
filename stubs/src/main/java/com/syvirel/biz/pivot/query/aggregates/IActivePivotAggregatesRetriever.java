// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Collection;

/** Retrieves the aggregates of a version of a cube. */
public interface IActivePivotAggregatesRetriever {

	/**
	 * @param location the scope of the retrieval (wildcards select all the members of their level)
	 * @param measures the measures to retrieve
	 * @return for each point of the scope that has values, the value of each measure
	 */
	IInternalAggregatesRetrievalResult retrieveAggregates(ILocation location, Collection<? extends IMeasureMember> measures);
}
