// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.postprocessing.UnknownUnderlyingMeasureRuntimeException;
import com.syvirel.biz.pivot.postprocessing.impl.ABasicPostProcessor;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountedCompleter;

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

	/**
	 * Plans a post-processed measure whose post-processor computes its value at a location from its underlying
	 * measures at that location: one retrieval per partition, whose children retrieve the underlying measures.
	 */
	public PostProcessedPlanningResult createPostProcessedRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location,
			IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
		if (!(postProcessor instanceof ABasicPostProcessor)) {
			throw new UnsupportedOperationException("The post-processed measure " + measure.getName()
					+ " cannot be evaluated by the local execution plan of " + plan.getRetriever());
		}
		final IPostProcessedRetrieval[] retrievals = new IPostProcessedRetrieval[plan.getMaxNumPartitions()];
		for (int p = 0; p < retrievals.length; p++) {
			if (parents[p] != null) {
				retrievals[p] = new BasicPostProcessedRetrieval(parents[p], plan, location, p, measure, postProcessor);
			}
		}
		final CancellableCountedCompleter<?>[] children = ActivePivotAggregatesRetriever.toCompletersArray(retrievals);
		final IMeasuresProvider provider = plan.getRetriever().measuresProvider;
		final List<IMeasureMember> primitives = new ArrayList<>();
		for (String name : ((ABasicPostProcessor<?>) postProcessor).getUnderlyingMeasures()) {
			final IMeasureMember underlying = provider.getMeasure(name);
			if (underlying == null) {
				throw new UnknownUnderlyingMeasureRuntimeException(measure.getName(), name);
			}
			if (underlying instanceof IPostProcessedMeasure) {
				plan.planPostProcessedRetrievals(children, location, (IPostProcessedMeasure<?>) underlying,
						provider.getPostProcessor((IPostProcessedMeasure<?>) underlying));
			} else {
				primitives.add(underlying);
			}
		}
		if (!primitives.isEmpty()) {
			plan.planPrimitiveRetrievals(children, location, primitives);
		}
		return new PostProcessedPlanningResult(plan, retrievals);
	}

	/** Evaluates a basic post-processor at each point of the results of its children, the retrievals of its underlying measures. */
	public static class BasicPostProcessedRetrieval extends APostProcessedRetrieval {

		private static final long serialVersionUID = 1L;

		public BasicPostProcessedRetrieval(CancellableCountedCompleter<?> parent, ExecutionPlan plan, IScopeLocation location, int partition,
				IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
			super(parent, plan, location, partition, measure, postProcessor);
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			final ABasicPostProcessor<?> pp = (ABasicPostProcessor<?>) postProcessor;
			final String[] underlying = pp.getUnderlyingMeasures();
			final PointListRetrievalResult inputs = new PointListRetrievalResult(location, Arrays.asList(underlying));
			for (AAggregatesRetrieval child : getSubtaskRetrievals()) {
				if (child.getFullResult() != null) {
					inputs.combineWith(Collections.singletonList(child.getFullResult()));
				}
			}
			final PointListRetrievalResult result = new PointListRetrievalResult(location, getMeasures());
			for (ILocation point : inputs.getLocations()) {
				final Object[] values = new Object[underlying.length];
				for (int m = 0; m < values.length; m++) {
					values[m] = inputs.read(point, underlying[m]);
				}
				result.contribute(point, measure.getName(), pp.evaluate(point, values));
			}
			setRawResult(result);
		}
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
