package com.selsaren.distribution.security.impl;

import com.selsaren.distribution.security.IDistributedSecurityManager;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Extended plugin for the {@link IDistributedSecurityManager IDistributedSecurityManager}.
 * Register the different implementations of the distributed security manager.
 *
 */
@QuartetExtendedPlugin(
		intf = IDistributedSecurityManager.class, 
		description = "")
public class DistributedSecurityManagerExtendedPlugin extends 	ExtendedPlugin<IDistributedSecurityManager> {
	
	/**
	 * Generated ID
	 */
	private static final long serialVersionUID = 7867950988739837296L;

	public DistributedSecurityManagerExtendedPlugin() {
		add(IDistributedSecurityManager.DEFAULT_PLUGIN_KEY,
				"Default distributed security manager",
				DistributedSecurityManager.class);
	}
	
}
