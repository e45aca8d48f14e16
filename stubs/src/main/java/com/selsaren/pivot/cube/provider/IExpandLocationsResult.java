// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.cube.provider;

import com.syvirel.biz.pivot.ILocation;

import java.util.Set;

/** The locations that a transaction impacts, filled when they are expanded. */
public interface IExpandLocationsResult {

	/** @return the (mutable) set of the impacted locations */
	Set<ILocation> getExpandedLocations();

	/** @return the (mutable) set of the locations that may have lost their values */
	Set<ILocation> getRemovedLocationsCandidates();
}
