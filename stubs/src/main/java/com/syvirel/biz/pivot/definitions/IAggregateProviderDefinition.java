// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions;

/** The definition of the aggregate provider of a cube. */
public interface IAggregateProviderDefinition {
}
