// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.agg.IAggregation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;

import java.util.List;
import java.util.Set;

/** A visible measure that aggregates a field of the facts, named {@code field.FUNCTION}. */
public class AggregatedMeasure extends AMeasureMember implements IAggregatedMeasure<Object, Object> {

	private static final long serialVersionUID = 1L;

	protected final String fieldName;
	protected final IAggregation aggregation;
	/** The type of the values, a {@link java.sql.Types} code. */
	protected final int dataType;

	public AggregatedMeasure(String name, String fieldName, IAggregation aggregation, int dataType) {
		super(name);
		this.fieldName = fieldName;
		this.aggregation = aggregation;
		this.dataType = dataType;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	@Override
	public IAggregation getAggregation() {
		return aggregation;
	}

	@Override
	public int getDataType() {
		return dataType;
	}

	@Override
	public String getFolder() {
		return null;
	}

	@Override
	public String getGroup() {
		return null;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public List<String> getContinuousQueryHandlerKeys() {
		return List.of();
	}

	@Override
	public Set<Class<? extends IContextValue>> getContextDependencies() {
		return Set.of();
	}

	@Override
	public String toString() {
		return "AggregatedMeasure[" + name + "]";
	}
}
