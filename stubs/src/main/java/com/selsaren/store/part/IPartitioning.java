// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.store.part;

/** How the facts of a cube are split into partitions. */
public interface IPartitioning {

	/** @return the number of partitions */
	int getCardinality();
}
