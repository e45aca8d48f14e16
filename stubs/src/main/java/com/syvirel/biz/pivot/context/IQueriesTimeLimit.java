// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context;

/** The time a query may take. */
public interface IQueriesTimeLimit extends IContextValue {

	/** @return the time limit in seconds, none if zero or negative */
	long getTimeLimitInSeconds();
}
