// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context;

/** Context values by their interface. */
public interface IContextValueStore {

	<T extends IContextValue> T get(Class<T> type);
}
