// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.multiversion;

/** Creates the epochs of a multi-version structure. */
public interface IAdvancedEpochManager {

	/** @return a new epoch on the branch, with an id greater than any epoch created before */
	IEpoch createNewEpoch(String branch, boolean shadow, long timestamp);
}
