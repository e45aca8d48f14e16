// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

import java.util.Collection;

/** Expands a location into the locations it impacts. */
public interface ILocationExpander {

	Collection<? extends ILocation> expand(ILocation location);
}
