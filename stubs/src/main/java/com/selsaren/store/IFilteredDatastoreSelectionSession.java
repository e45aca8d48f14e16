// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.store;

/** The part of a datastore that a cube reads its facts from. */
public interface IFilteredDatastoreSelectionSession {
}
