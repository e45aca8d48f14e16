// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.types;

/** Builds an object from constructor arguments. */
public interface IFactory<T> {

	T create(Object... args);
}
