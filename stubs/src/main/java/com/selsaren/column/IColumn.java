// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.column;

/** A column of values indexed by row. */
public interface IColumn<T> {

	/** @return the number of rows */
	int getCapacity();

	T read(int row);
}
