/*
 * Registers the locality identifier factory implementations under string keys, so that the plugin
 * framework can pick an ILocalityIdentifierFactory by its key.
 */
package com.selsaren.distribution.impl;

import com.selsaren.distribution.ILocalityIdentifierFactory;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * The distribution identifier factory plug-in
 */
@QuartetExtendedPlugin(
		intf = ILocalityIdentifierFactory.class,
		description = "")
public class LocalityIdentifierFactoryExtendedPlugin extends ExtendedPlugin<ILocalityIdentifierFactory> {

	/** Serial version UID */
	private static final long serialVersionUID = 4904712872689768290L;

	/**
	 * Constructor
	 */
	public LocalityIdentifierFactoryExtendedPlugin() {
		// Each add call pairs a key and a description with the class to create.
		this.add(
			"ACTIVEPIVOT_DISTRIBUTED",
			"Cluster locality identifier factory",
			ClusterLocalityIdentifierFactory.class);
		// Reusing PLUGIN_KEY keeps this key equal to the value that
		// LocalityIdentifierFactory.getType returns.
		this.add(
			LocalityIdentifierFactory.PLUGIN_KEY,
			"Simple locality identifier factory",
			LocalityIdentifierFactory.class);
	}

}
