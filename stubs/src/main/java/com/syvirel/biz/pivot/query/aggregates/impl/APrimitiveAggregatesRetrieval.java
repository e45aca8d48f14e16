// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** A retrieval of measures that the aggregate provider computes, on one partition. */
public abstract class APrimitiveAggregatesRetrieval extends AAggregatesRetrieval implements IPrimitiveRetrieval {

	private static final long serialVersionUID = 1L;

	protected final Set<IMeasureMember> measures = new LinkedHashSet<>();

	protected APrimitiveAggregatesRetrieval(CancellableCountedCompleter<?> parent, ExecutionPlan plan, IScopeLocation location, int partition) {
		super(parent, plan, location, partition);
	}

	@Override
	public void addMeasures(Collection<? extends IMeasureMember> measures) {
		this.measures.addAll(measures);
	}

	@Override
	public Collection<? extends IMeasureMember> getMeasures() {
		return measures;
	}

	public IHierarchicalMapping getHierarchicalMapping() {
		return plan.getRetriever().getHierarchicalMapping();
	}
}
