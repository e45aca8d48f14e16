// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

import java.util.Map;

/** Holds the schemas of an application. */
public interface IActivePivotManager {

	/** @return the schemas, by id */
	Map<String, IActivePivotSchema> getSchemas();
}
