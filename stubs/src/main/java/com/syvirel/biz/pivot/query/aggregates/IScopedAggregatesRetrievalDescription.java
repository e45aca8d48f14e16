// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Collection;

/** What an aggregate provider is asked: measures within a scope. */
public interface IScopedAggregatesRetrievalDescription {

	IScopeLocation getLocation();

	Collection<? extends IMeasureMember> getMeasures();
}
