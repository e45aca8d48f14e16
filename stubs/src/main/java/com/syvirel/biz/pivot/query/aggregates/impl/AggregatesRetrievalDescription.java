// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;

import java.util.Collection;

/** Measures at a location. */
public class AggregatesRetrievalDescription implements IAggregatesRetrievalDescription {

	protected final ILocation location;

	protected final Collection<? extends IMeasureMember> measures;

	public AggregatesRetrievalDescription(ILocation location, Collection<? extends IMeasureMember> measures) {
		this.location = location;
		this.measures = measures;
	}

	@Override
	public ILocation getLocation() {
		return location;
	}

	@Override
	public Collection<? extends IMeasureMember> getMeasures() {
		return measures;
	}

	@Override
	public String toString() {
		return "Retrieval[" + location + ", " + measures + "]";
	}
}
