// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Collections;

/** A retrieval of a post-processed measure: it completes once the retrievals of its inputs, its children, are done. */
public abstract class APostProcessedRetrieval extends AAggregatesRetrieval implements IPostProcessedRetrieval {

	private static final long serialVersionUID = 1L;

	protected final IPostProcessedMeasure<?> measure;

	protected final IPostProcessor<?> postProcessor;

	protected APostProcessedRetrieval(CancellableCountedCompleter<?> parent, ExecutionPlan plan, IScopeLocation location, int partition,
			IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
		super(parent, plan, location, partition);
		this.measure = measure;
		this.postProcessor = postProcessor;
	}

	@Override
	public Collection<? extends IMeasureMember> getMeasures() {
		return Collections.singleton(measure);
	}

	/** @return true if the prefetchers of the post-processor must be planned as children of this retrieval */
	public boolean shouldPlanPrefetchers() {
		return true;
	}

	@Override
	protected void computeSafely() {
		this.startTime = System.nanoTime();
	}
}
