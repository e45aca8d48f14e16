// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

/** An event after which the continuous queries may have to be computed again from scratch. */
public interface IResettingEvent {

	/** @return true if the continuous queries must send a full refresh instead of the changed cells */
	boolean shouldReset();
}
