// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.store;

import java.util.List;

/** The facts of a datastore as of one of its commits. */
public interface IDatastoreVersion {

	long getEpochId();

	/** @return the fact records, each one value per field */
	List<Object[]> getRecords();
}
