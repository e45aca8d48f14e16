/*
 * Declares a plugin for the IMultiVersionDistributedActivePivot interface whose constructor passes
 * one implementation class, with a key and a description, to the inherited add method.
 */
package com.selsaren.distribution.impl;

import com.selsaren.distribution.IMultiVersionDistributedActivePivot;
import com.selsaren.pivot.impl.MultiVersionDistributedActivePivot;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * The annotation names the interface this plugin serves, and its description is left empty.
 */
@QuartetExtendedPlugin(intf = IMultiVersionDistributedActivePivot.class, description = "")
public class MultiVersionDistributedActivePivotExtendedPlugin extends ExtendedPlugin<IMultiVersionDistributedActivePivot> {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 2129745219928908057L;

	public MultiVersionDistributedActivePivotExtendedPlugin() {
		// Called in the constructor, so each new plugin object adds this single entry.
		add(

				"ACTIVEPIVOT_DISTRIBUTED",  // plugin key
				"Distributed ActivePivot", 	// plugin description
				MultiVersionDistributedActivePivot.class);

	}
}
