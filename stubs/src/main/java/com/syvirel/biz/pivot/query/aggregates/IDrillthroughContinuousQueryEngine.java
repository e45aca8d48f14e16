// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

/** Keeps the continuous drillthroughs of a cube up to date. */
public interface IDrillthroughContinuousQueryEngine {

	void register(IDrillthroughContinuousQuery query);

	void unregister(IDrillthroughContinuousQuery query);
}
