/*
 * Declares the plugin for IDistributedAgent and, on construction, adds two implementations, each
 * with a key and a description.
 */
package com.selsaren.distribution.impl;

import com.selsaren.messenger.IDistributedAgent;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Extension point of distributed agents.
 * <p>
 * Registers the {@link DistributedHierarchyManager} and the {@link QueryCubeMonitorAgent}.
 */
@QuartetExtendedPlugin(
		intf=IDistributedAgent.class,
		description="")
public class DistributedAgentExtendedPlugin extends ExtendedPlugin<IDistributedAgent> {

	private static final long serialVersionUID = 4904712872689768290L;

	public DistributedAgentExtendedPlugin() {
		add("DEFAULT_DISTRIBUTED_HIERARCHY_MANAGER", "The default distributed hierarchy manager", DistributedHierarchyManager.class);
		// Its description says this agent is disabled by default.
		add("QUERY_CUBE_MONITOR_AGENT", "The default QueryCubeMonitoringAgent (disable by default)", QueryCubeMonitorAgent.class);
	}

}
