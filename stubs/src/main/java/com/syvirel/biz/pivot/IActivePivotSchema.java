// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

import com.syvirel.fwk.IAgent;

import java.util.Collection;

/** A schema: cubes that share a datastore. */
public interface IActivePivotSchema extends IAgent {

	Collection<String> getPivotIds();

	/** @return the cube of that id, null if none */
	IMultiVersionActivePivot retrieveActivePivot(String pivotId);
}
