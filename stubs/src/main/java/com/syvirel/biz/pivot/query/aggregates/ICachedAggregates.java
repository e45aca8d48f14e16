// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

/** Aggregates kept in an aggregates cache. */
public interface ICachedAggregates {
}
