// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;

/** A location used as the scope of an aggregates retrieval. */
public interface IScopeLocation extends ILocation {
}
