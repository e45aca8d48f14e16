// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Collection;

/** A retrieval of measures that an aggregate provider computes. */
public interface IPrimitiveRetrieval extends IAggregatesRetrieval, IScopedAggregatesRetrievalDescription {

	/** Adds measures to retrieve, before execution. */
	void addMeasures(Collection<? extends IMeasureMember> measures);
}
