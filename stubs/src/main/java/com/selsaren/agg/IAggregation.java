// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.agg;

import java.io.Serializable;

/** The aggregation of one field, sent with the measures it serves. */
public interface IAggregation extends Serializable {

	IAggregationFunction getAggregationFunction();
}
