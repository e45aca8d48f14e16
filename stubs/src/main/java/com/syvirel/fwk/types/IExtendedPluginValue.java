// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.types;

/** A value of an extended plugin. */
public interface IExtendedPluginValue {

	/** @return the plugin key of the value */
	String getType();
}
