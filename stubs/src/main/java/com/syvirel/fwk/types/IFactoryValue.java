// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.types;

/** Builds a plugin value from constructor arguments. */
@FunctionalInterface
public interface IFactoryValue<T> extends IFactory<T> {

	@Override
	T create(Object... args);
}
