// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions;

/** The description of the aggregates cache of a cube. */
public interface IAggregatesCacheDescription {
}
