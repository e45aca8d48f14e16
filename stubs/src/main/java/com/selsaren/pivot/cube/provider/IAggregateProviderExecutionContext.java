// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.cube.provider;

/** What an aggregate provider version keeps while it executes the retrievals of a query. */
public interface IAggregateProviderExecutionContext {
}
