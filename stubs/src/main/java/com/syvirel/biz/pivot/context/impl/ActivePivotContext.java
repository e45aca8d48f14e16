// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextValue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The context values of a cube, by their interface. */
public class ActivePivotContext implements IActivePivotContext {

	protected final Map<Class<? extends IContextValue>, IContextValue> values = new ConcurrentHashMap<>();

	@Override
	public <T extends IContextValue> T get(Class<T> type) {
		return type.cast(values.get(type));
	}
}
