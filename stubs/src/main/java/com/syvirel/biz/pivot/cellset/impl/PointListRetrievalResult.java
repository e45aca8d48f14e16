// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cellset.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** An aggregates retrieval result held as a list of points, each with its measure values. */
public class PointListRetrievalResult implements IInternalAggregatesRetrievalResult, Serializable {

	private static final long serialVersionUID = 1L;

	protected final IScopeLocation scope;

	protected final Set<String> measures = new LinkedHashSet<>();

	/** For each point, the value of each measure */
	protected final Map<ILocation, Map<String, Object>> values = new LinkedHashMap<>();

	/**
	 * @param scope the scope of the result
	 * @param measures the measures of the result: {@link IMeasureMember}s or names
	 */
	public PointListRetrievalResult(IScopeLocation scope, Collection<?> measures) {
		this.scope = scope;
		for (Object measure : measures) {
			this.measures.add(measure instanceof IMeasureMember ? ((IMeasureMember) measure).getName() : String.valueOf(measure));
		}
	}

	/** Adds a value to a point: numbers are summed with the value already there, other values replace it. */
	public void contribute(ILocation point, String measure, Object value) {
		if (value == null) {
			return;
		}
		measures.add(measure);
		values.computeIfAbsent(point, p -> new LinkedHashMap<>()).merge(measure, value, PointListRetrievalResult::sum);
	}

	/** Replaces the value of a measure at a point. */
	public void set(ILocation point, String measure, Object value) {
		measures.add(measure);
		values.computeIfAbsent(point, p -> new LinkedHashMap<>()).put(measure, value);
	}

	/** @return the sum of two values: long if both are integral, double if both are numbers, else the second */
	public static Object sum(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			if (isIntegral(a) && isIntegral(b)) {
				return ((Number) a).longValue() + ((Number) b).longValue();
			}
			return ((Number) a).doubleValue() + ((Number) b).doubleValue();
		}
		return b;
	}

	protected static boolean isIntegral(Object n) {
		return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
	}

	@Override
	public IScopeLocation getScope() {
		return scope;
	}

	@Override
	public Collection<String> getMeasures() {
		return measures;
	}

	@Override
	public Collection<ILocation> getLocations() {
		return values.keySet();
	}

	@Override
	public Object read(ILocation point, String measure) {
		final Map<String, Object> pointValues = values.get(point);
		return pointValues == null ? null : pointValues.get(measure);
	}

	@Override
	public boolean isEmpty() {
		return values.isEmpty();
	}

	@Override
	public PointListRetrievalResultTransporter createTransporter() {
		return new PointListRetrievalResultTransporter(this);
	}

	@Override
	public PointListRetrievalResult clonePrimitives() {
		return restrict(measures);
	}

	@Override
	public IInternalAggregatesRetrievalResult combineWith(List<? extends IInternalAggregatesRetrievalResult> others) {
		for (IInternalAggregatesRetrievalResult other : others) {
			measures.addAll(other.getMeasures());
			for (ILocation point : other.getLocations()) {
				for (String measure : other.getMeasures()) {
					contribute(point, measure, other.read(point, measure));
				}
			}
		}
		return this;
	}

	@Override
	public IInternalAggregatesRetrievalResult restrictToMeasures(String[] measures) {
		return restrict(Arrays.asList(measures));
	}

	@Override
	public IInternalAggregatesRetrievalResult restrictToMeasures(Collection<? extends IMeasureMember> measures) {
		final List<String> names = new ArrayList<>(measures.size());
		for (IMeasureMember measure : measures) {
			names.add(measure.getName());
		}
		return restrict(names);
	}

	protected PointListRetrievalResult restrict(Collection<String> kept) {
		final PointListRetrievalResult result = new PointListRetrievalResult(scope, kept);
		values.forEach((point, pointValues) -> pointValues.forEach((measure, value) -> {
			if (kept.contains(measure)) {
				result.contribute(point, measure, value);
			}
		}));
		return result;
	}

	@Override
	public String toString() {
		return "PointListRetrievalResult[scope=" + scope + ", measures=" + measures + ", values=" + values + "]";
	}
}
