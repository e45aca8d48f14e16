// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.ILocation;

import java.io.Serializable;
import java.util.Collection;

/** A drillthrough: the facts under some locations, for some measures. */
public interface IDrillthroughQuery extends Serializable {

	Collection<ILocation> getLocations();

	/** @return the measures whose facts are read, null for every fact */
	Collection<String> getMeasures();
}
