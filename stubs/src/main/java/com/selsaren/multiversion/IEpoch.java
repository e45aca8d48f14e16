// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.multiversion;

import java.io.Serializable;

/** A point in the history of a multi-version structure, on a branch. */
public interface IEpoch extends Serializable, Cloneable {

	String MASTER_BRANCH_NAME = "master";

	long getId();

	String getBranch();

	long getTimestamp();

	boolean isShadow();

	String getName();

	IEpoch clone();
}
