// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

/** The retrievals of a query that run on one partitioning. */
public interface IExecutionPlan {

	void executeAll();
}
