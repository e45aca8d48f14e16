// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.store.record;

/** Reads the fields of a record. */
public interface IRecordReader {
}
