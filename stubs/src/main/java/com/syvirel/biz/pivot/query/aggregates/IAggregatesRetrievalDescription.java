// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Collection;

/** A retrieval to execute: measures at a location. */
public interface IAggregatesRetrievalDescription {

	ILocation getLocation();

	Collection<? extends IMeasureMember> getMeasures();
}
