// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context;

/** The context values that apply to the queries on a cube. */
public interface IActivePivotContext extends IContext, IContextValueStore {

	/** Sets the value of the interface, or removes it if the value is null. */
	void set(Class<? extends IContextValue> type, IContextValue value);

	/** @return a snapshot of the values that were set in this context */
	IContextSnapshot getAllUser();
}
