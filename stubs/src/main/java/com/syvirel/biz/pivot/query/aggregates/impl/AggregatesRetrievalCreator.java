// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;

/** Creates the retrievals of an execution plan, one per partition that has a parent. */
public class AggregatesRetrievalCreator {

	/** The retrievals planned for a post-processed measure, and the plan they belong to. */
	public static class PostProcessedPlanningResult {

		protected final ExecutionPlan plan;

		protected final IPostProcessedRetrieval[] retrievals;

		public PostProcessedPlanningResult(ExecutionPlan plan, IPostProcessedRetrieval[] retrievals) {
			this.plan = plan;
			this.retrievals = retrievals;
		}

		public ExecutionPlan getPlan() {
			return plan;
		}

		public IPostProcessedRetrieval[] getRetrievals() {
			return retrievals;
		}
	}

	protected final ExecutionPlan plan;

	public AggregatesRetrievalCreator(ExecutionPlan plan) {
		this.plan = plan;
	}

	/** Creates the retrievals computed by the aggregate provider; the caller adds their measures. */
	public IPrimitiveRetrieval[] createFinalPrimitiveRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location,
			Collection<? extends IMeasureMember> measures) {
		final IPrimitiveRetrieval[] retrievals = new IPrimitiveRetrieval[plan.getMaxNumPartitions()];
		for (int p = 0; p < retrievals.length; p++) {
			if (parents[p] != null) {
				retrievals[p] = new ProviderRetrieval(parents[p], plan, location, p);
			}
		}
		return retrievals;
	}

	/** The stand-in evaluates no post-processor itself: post-processed measures are computed by the data cubes. */
	public PostProcessedPlanningResult createPostProcessedRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location,
			IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
		throw new UnsupportedOperationException("The post-processed measure " + measure.getName()
				+ " cannot be evaluated by the local execution plan of " + plan.getRetriever());
	}

	/** A retrieval that asks the aggregate provider of the queried version for its values. */
	public static class ProviderRetrieval extends APrimitiveAggregatesRetrieval {

		private static final long serialVersionUID = 1L;

		public ProviderRetrieval(CancellableCountedCompleter<?> parent, ExecutionPlan plan, IScopeLocation location, int partition) {
			super(parent, plan, location, partition);
		}

		@Override
		protected void computeSafely() {
			this.startTime = System.nanoTime();
			setRawResult(plan.getRetriever().fullProvider.retrieveAggregates(this));
		}
	}
}
