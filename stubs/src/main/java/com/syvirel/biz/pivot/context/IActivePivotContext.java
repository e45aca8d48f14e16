// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context;

/** The context values that apply to the queries on a cube. */
public interface IActivePivotContext {

	<T extends IContextValue> T get(Class<T> type);
}
