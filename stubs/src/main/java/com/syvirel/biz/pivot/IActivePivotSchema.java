// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

import com.syvirel.fwk.IAgent;

import java.util.Collection;

/** A schema: cubes that share a datastore. */
public interface IActivePivotSchema {

	IAgent.State getStatus();

	Collection<String> getPivotIds();

	IMultiVersionActivePivot retrieveActivePivot(String pivotId);
}
