package com.selsaren.messenger.impl;

import com.selsaren.messenger.IInstanceDistributionManager;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/** Extended plug-in for cluster instance distribution managers.
 * <p>
 * Registers the standard implementation instances so that they can be used by name.
 * 
 */
@QuartetExtendedPlugin(
		intf = IInstanceDistributionManager.class,
		description = "")
public class InstanceDistributionManagerExtendedPlugin extends ExtendedPlugin<IInstanceDistributionManager> {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/* Class constructor */
	public InstanceDistributionManagerExtendedPlugin() {
		add("DATA_DISTRIBUTION_MANAGER", "Standard distribution manager for distributed cube dedicated to data", DataInstanceDistributionManager.class);
	}

}
