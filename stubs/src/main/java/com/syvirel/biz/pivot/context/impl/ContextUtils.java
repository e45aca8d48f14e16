// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Takes snapshots of contexts and sets them into contexts. */
public final class ContextUtils {

	private ContextUtils() {
	}

	/** @return copies of the values the user set in the context, plus those of the additional interfaces that are set */
	public static IContextSnapshot buildSnapshotFromUserContext(IActivePivotContext context, List<Class<? extends IContextValue>> additionalValues) {
		final Map<Class<? extends IContextValue>, IContextValue> values = new HashMap<>();
		context.getAllUser().getContextValues().forEach((type, value) -> {
			if (value != null) {
				values.put(type, value.clone());
			}
		});
		if (additionalValues != null) {
			for (Class<? extends IContextValue> type : additionalValues) {
				final IContextValue value = context.get(type);
				if (value != null && !values.containsKey(type)) {
					values.put(type, value.clone());
				}
			}
		}
		return new ContextSnapshot(values);
	}

	/** @return copies of the values the user set in the context */
	public static IContextSnapshot snapshotUserContext(IActivePivotContext context) {
		return buildSnapshotFromUserContext(context, null);
	}

	/**
	 * Sets every value of the snapshot into the context.
	 *
	 * @return the values it replaced, null for the interfaces that had none
	 */
	public static IContextSnapshot ensureContext(IActivePivotContext context, IContextSnapshot snapshot) {
		final Map<Class<? extends IContextValue>, IContextValue> previous = new HashMap<>();
		snapshot.getContextValues().forEach((type, value) -> {
			previous.put(type, context.get(type));
			context.set(type, value);
		});
		return new ContextSnapshot(previous);
	}

	/** Puts back into the context the values that {@link #ensureContext} replaced, removing those that were absent. */
	public static void restoreContext(IActivePivotContext context, IContextSnapshot previous) {
		previous.getContextValues().forEach(context::set);
	}
}
