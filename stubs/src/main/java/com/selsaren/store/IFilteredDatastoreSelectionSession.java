// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.store;

import java.util.List;

/** The part of a datastore that a cube reads its facts from. */
public interface IFilteredDatastoreSelectionSession {

	/** @return the names of the fields of a fact record, in record order */
	List<String> getFields();

	/** @return the facts as of the last datastore commit */
	IDatastoreVersion getMostRecentVersion();
}
