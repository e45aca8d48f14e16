// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueStore;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The context values of a cube, by their interface. */
public class ActivePivotContext implements IActivePivotContext, Serializable {

	private static final long serialVersionUID = 1L;

	protected final transient MultiVersionActivePivot pivot;
	protected final Map<Class<? extends IContextValue>, IContextValue> values = new ConcurrentHashMap<>();

	public ActivePivotContext(MultiVersionActivePivot pivot) {
		this.pivot = pivot;
	}

	@Override
	public <T extends IContextValue> T get(Class<T> type) {
		return type.cast(values.get(type));
	}

	@Override
	public void set(Class<? extends IContextValue> type, IContextValue value) {
		if (value == null) {
			values.remove(type);
		} else {
			values.put(type, type.cast(value));
		}
	}

	@Override
	public IContextSnapshot getAllUser() {
		return new ContextSnapshot(values);
	}

	/** Replaces the values of this context by those of the snapshot. */
	public void setAll(IContextSnapshot snapshot) {
		values.clear();
		snapshot.getContextValues().forEach((type, value) -> {
			if (value != null) {
				values.put(type, value);
			}
		});
	}

	/** @return copies of the values of the store that the given measures depend on, null for those the store lacks */
	protected Map<Class<? extends IContextValue>, IContextValue> computeMeasureFilteredContext(Collection<String> measureNames,
			IMeasuresProvider measuresProvider, IContextValueStore contextValues) {
		final Map<Class<? extends IContextValue>, IContextValue> result = new HashMap<>();
		for (String name : measureNames) {
			final IMeasureMember measure = measuresProvider.getMeasure(name);
			if (measure != null && measure.getContextDependencies() != null) {
				for (Class<? extends IContextValue> type : measure.getContextDependencies()) {
					final IContextValue value = contextValues.get(type);
					result.put(type, value == null ? null : value.clone());
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + (pivot == null ? "" : "[" + pivot.getId() + "]") + values.values();
	}
}
