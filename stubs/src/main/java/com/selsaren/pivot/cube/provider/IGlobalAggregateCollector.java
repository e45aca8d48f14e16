// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.cube.provider;

import com.syvirel.biz.pivot.ILocation;

import java.util.Map;

/** Collects the contributions of the facts of a transaction to the points of a cube. */
public interface IGlobalAggregateCollector {

	/**
	 * @param point the point location of a fact (one full path per hierarchy but the measures)
	 * @param measureValues the values of the fact, by measure name
	 */
	void contribute(ILocation point, Map<String, ?> measureValues);
}
