// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.postprocessing;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;

import java.util.Collection;

/** Tells which aggregates a post-processor reads to compute its values at some locations. */
public interface IPrefetcher {

	Collection<? extends IAggregatesRetrievalDescription> computeRetrievals(Collection<ILocation> locations);
}
