// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.store.part;

/** A function from int to int, that partitions a field's values. */
public interface IntIntFunction {
}
