// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Collection;
import java.util.Set;

/** A planned retrieval of the values of measures within a scope, on one partition. */
public interface IAggregatesRetrieval {

	IScopeLocation getLocation();

	Collection<? extends IMeasureMember> getMeasures();

	/** @return the retrievals whose results this one uses */
	Set<IAggregatesRetrieval> getContributingChildren();

	/** @return the task at the root of the query this retrieval belongs to */
	CancellableCountedCompleter<?> getRootParent();
}
