// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;

import java.util.HashMap;
import java.util.Map;

/** Context values by their interface, as they were at one time; an interface may map to null (no value). */
public class ContextSnapshot implements IContextSnapshot {

	private static final long serialVersionUID = 1L;

	protected HashMap<Class<? extends IContextValue>, IContextValue> values;

	public ContextSnapshot(Map<Class<? extends IContextValue>, IContextValue> values) {
		this.values = new HashMap<>(values);
	}

	@Override
	public <T extends IContextValue> T get(Class<T> type) {
		return type.cast(values.get(type));
	}

	@Override
	public Map<Class<? extends IContextValue>, IContextValue> getContextValues() {
		return values;
	}

	/** Rule: the values of this snapshot win; the other only adds the interfaces this one does not hold. */
	@Override
	public IContextSnapshot intersect(IContextSnapshot other) {
		final ContextSnapshot result = new ContextSnapshot(values);
		if (other != null) {
			other.getContextValues().forEach(result.values::putIfAbsent);
		}
		return result;
	}

	/** @return a snapshot with copies of the values */
	@Override
	public ContextSnapshot clone() {
		try {
			final ContextSnapshot clone = (ContextSnapshot) super.clone();
			clone.values = new HashMap<>();
			values.forEach((type, value) -> clone.values.put(type, value == null ? null : value.clone()));
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "ContextSnapshot" + values;
	}
}
