// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.List;

/** The result of an aggregates retrieval within a scope: for each point location, the values of the measures. */
public interface IInternalAggregatesRetrievalResult {

	IScopeLocation getScope();

	/** @return the names of the measures of the result */
	Collection<String> getMeasures();

	/** @return the point locations that have a value */
	Collection<ILocation> getLocations();

	/** @return the value of a measure at a point, or null */
	Object read(ILocation point, String measure);

	boolean isEmpty();

	/** @return the form in which this result travels to another cube */
	IAggregatesRetrievalResultTransporter createTransporter();

	/** @return a copy of this result, that can be combined with others */
	IInternalAggregatesRetrievalResult clonePrimitives();

	/** Adds the values of the other results into this one (values of a same point and measure are summed). */
	IInternalAggregatesRetrievalResult combineWith(List<? extends IInternalAggregatesRetrievalResult> others);

	/** @return a copy of this result restricted to some measures */
	IInternalAggregatesRetrievalResult restrictToMeasures(String[] measures);

	IInternalAggregatesRetrievalResult restrictToMeasures(Collection<? extends IMeasureMember> measures);
}
