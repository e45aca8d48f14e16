// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;

import java.util.List;
import java.util.Map;

/** The description of a schema: the descriptions of its cubes by id, and of its distributed cubes. */
public class ActivePivotSchemaDescription implements IActivePivotSchemaDescription {

	protected final Map<String, IActivePivotDescription> activePivotDescriptions;
	protected List<IDistributedActivePivotInstanceDescription> distributedActivePivotDescriptions = List.of();

	public ActivePivotSchemaDescription(Map<String, IActivePivotDescription> activePivotDescriptions) {
		this.activePivotDescriptions = Map.copyOf(activePivotDescriptions);
	}

	@Override
	public void setDistributedActivePivotInstanceDescriptions(List<IDistributedActivePivotInstanceDescription> descriptions) {
		this.distributedActivePivotDescriptions = List.copyOf(descriptions);
	}

	@Override
	public String toString() {
		return "ActivePivotSchemaDescription[cubes=" + activePivotDescriptions.keySet() + ", distributed cubes="
				+ distributedActivePivotDescriptions.stream().map(IDistributedActivePivotInstanceDescription::getId).toList() + "]";
	}
}
