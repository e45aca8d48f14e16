// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;

import java.util.Collection;
import java.util.List;

/** Executes the drillthroughs of a cube version: it returns the facts under locations. */
public interface IDrillthroughExecutor {

	/** @return the fact records that contribute to at least one of the locations, one value per field */
	List<Object[]> execute(Collection<? extends ILocation> locations);
}
