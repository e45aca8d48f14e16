// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.selsaren.agg.IAggregation;

/** A measure that aggregates a field of the facts. */
public interface IAggregatedMeasure<I, A> extends IMeasureMember {

	String getFieldName();

	IAggregation getAggregation();

	int getDataType();
}
