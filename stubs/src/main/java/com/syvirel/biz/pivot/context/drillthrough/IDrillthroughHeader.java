// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.drillthrough;

import java.io.Serializable;

/** A header of the rows of a drillthrough: a field of the facts. */
public interface IDrillthroughHeader extends Serializable {

	String getName();

	/** @return the column that computes the header's values, null for a plain field */
	IDrillthroughColumn getColumn();
}
