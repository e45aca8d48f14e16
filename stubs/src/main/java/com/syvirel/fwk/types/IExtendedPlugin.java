// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.types;

/** The values registered under one plugin interface, by key. */
@FunctionalInterface
public interface IExtendedPlugin<T> {

	IFactoryValue<T> valueOf(String key);
}
