// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.multiversion;

/** The head of a branch of a multi-version structure. */
public interface IHeadInfo<V> {

	/** @return the version at the head of the branch */
	V getVersion();
}
