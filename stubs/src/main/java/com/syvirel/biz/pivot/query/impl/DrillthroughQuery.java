// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;

import java.util.ArrayList;
import java.util.Collection;

/** A drillthrough on locations for measures, held in serializable copies of the given collections (null stays null). */
public class DrillthroughQuery implements IDrillthroughQuery {

	private static final long serialVersionUID = 1L;

	protected final ArrayList<ILocation> locations;

	protected final ArrayList<String> measures;

	public DrillthroughQuery(Collection<ILocation> locations, Collection<String> measures) {
		this.locations = locations == null ? null : new ArrayList<>(locations);
		this.measures = measures == null ? null : new ArrayList<>(measures);
	}

	@Override
	public Collection<ILocation> getLocations() {
		return locations;
	}

	@Override
	public Collection<String> getMeasures() {
		return measures;
	}

	@Override
	public String toString() {
		return "DrillthroughQuery[locations=" + locations + ", measures=" + measures + "]";
	}
}
