// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions;

import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;

import java.util.List;

/** The description of a schema: its cubes. */
public interface IActivePivotSchemaDescription {

	void setDistributedActivePivotInstanceDescriptions(List<IDistributedActivePivotInstanceDescription> descriptions);
}
