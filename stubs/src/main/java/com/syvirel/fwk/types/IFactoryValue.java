// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.types;

/** Builds a plugin value from constructor arguments. */
@FunctionalInterface
public interface IFactoryValue<T> {

	T create(Object... args);
}
