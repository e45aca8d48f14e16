// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.store.record;

/** The format of the records of a store. */
public interface IRecordFormat {

	/** The value stored in a field that was given none. */
	String GLOBAL_DEFAULT_OBJECT = "N/A";
}
