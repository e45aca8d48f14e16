// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.agg;

public interface IAggregationFunction {

	IAggregation createAggregation(String fieldName, int dataType);
}
