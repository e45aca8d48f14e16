// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.query;

/** Told of the updates of the view of a continuous query. */
public interface IContinuousQueryListener<ViewType, UpdateType> {

	void viewUpdated(UpdateType update);
}
