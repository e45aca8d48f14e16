// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.drillthrough;

/** A row of a drillthrough: the values of one fact. */
public interface IDrillthroughRow {

	Object[] getContent();
}
