// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.drillthrough;

import java.io.Serializable;

/** A column of a drillthrough computed from the facts. */
public interface IDrillthroughColumn extends Serializable {

	String getColumnName();
}
