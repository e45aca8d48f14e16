// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions;

/** The description of a cube. */
public interface IActivePivotDescription {

	/** @return the context values shared by all the users of the cube */
	IContextValuesDescription getSharedContexts();
}
