// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieves the aggregates of a cube version: plans, for each partitioning, the retrievals of the asked measures
 * (primitive measures on the partitioning of the aggregate provider, post-processed ones on the plan
 * {@link #getPostProcessorPlan} chooses), runs all the plans under one root task and sums the partitions' results.
 */
public class ActivePivotAggregatesRetriever implements IActivePivotAggregatesRetriever {

	/** The partitioning of a plan that has a single partition */
	public static final IPartitioning NULL_PARTITIONING = new IPartitioning() {

		@Override
		public int getCardinality() {
			return 1;
		}

		@Override
		public String toString() {
			return "NULL_PARTITIONING";
		}
	};

	protected final String name;

	/** The queried version */
	protected final IActivePivotVersion pivot;

	protected final IMeasuresProvider measuresProvider;

	/** The aggregate provider of the queried version */
	protected final IGlobalAggregateProviderVersion fullProvider;

	/** The plans of the current retrieval, by partitioning */
	protected final Map<IPartitioning, ExecutionPlan> executionPlans = new LinkedHashMap<>();

	public ActivePivotAggregatesRetriever(String name, IActivePivotSession session, IContextSnapshot contextSnapshot,
			IMeasuresProvider measuresProvider, boolean isContinuous) {
		this.name = name;
		this.pivot = session.getActivePivot();
		this.measuresProvider = measuresProvider;
		this.fullProvider = pivot.getAggregateProvider();
	}

	/** A retriever whose measures another retriever shares: the stand-in plans them again. */
	public ActivePivotAggregatesRetriever(String name, IActivePivotAggregatesRetriever sharedMeasuresRetriever, IActivePivotSession session,
			IContextSnapshot contextSnapshot, IMeasuresProvider measuresProvider, boolean isContinuous) {
		this(name, session, contextSnapshot, measuresProvider, isContinuous);
	}

	public IHierarchicalMapping getHierarchicalMapping() {
		return fullProvider.getHierarchicalMapping();
	}

	/** @return the highest partition id of a partitioning */
	public int getMaxPartitionId(IPartitioning partitioning) {
		return partitioning == NULL_PARTITIONING ? 0 : partitioning.getCardinality() - 1;
	}

	protected ExecutionPlan getOrCreateExecutionPlan(IPartitioning partitioning) {
		final IPartitioning nonNull = partitioning != null ? partitioning : NULL_PARTITIONING;
		return executionPlans.computeIfAbsent(nonNull, p -> new ExecutionPlan(this, p, getMaxPartitionId(p)));
	}

	/** @return the plan of a post-processed measure: by default the plan of the retrieval that needs it */
	protected ExecutionPlan getPostProcessorPlan(ExecutionPlan parentPlan, ILocation location, IPostProcessedMeasure<?> measure,
			IPostProcessor<?> postProcessor) {
		return parentPlan;
	}

	public static CancellableCountedCompleter<?>[] toCompletersArray(IPostProcessedRetrieval[] retrievals) {
		final CancellableCountedCompleter<?>[] completers = new CancellableCountedCompleter<?>[retrievals.length];
		for (int i = 0; i < retrievals.length; i++) {
			completers[i] = (CancellableCountedCompleter<?>) retrievals[i];
		}
		return completers;
	}

	@Override
	public synchronized IInternalAggregatesRetrievalResult retrieveAggregates(ILocation location, Collection<? extends IMeasureMember> measures) {
		final IScopeLocation scope = location instanceof IScopeLocation ? (IScopeLocation) location : new Location(location.arrayCopy());
		executionPlans.clear();
		final RetrievalRoot root = new RetrievalRoot();
		final ExecutionPlan primitivePlan = getOrCreateExecutionPlan(fullProvider.getPartitioning());

		final Map<IAggregatesRetrieval[], ExecutionPlan> planned = new LinkedHashMap<>();
		final List<IMeasureMember> primitives = new ArrayList<>();
		for (IMeasureMember measure : measures) {
			if (measure instanceof IPostProcessedMeasure) {
				final IPostProcessedMeasure<?> ppMeasure = (IPostProcessedMeasure<?>) measure;
				final IPostProcessor<?> postProcessor = measuresProvider.getPostProcessor(ppMeasure);
				final ExecutionPlan plan = getPostProcessorPlan(primitivePlan, scope, ppMeasure, postProcessor);
				planned.put(plan.planPostProcessedRetrievals(root.parents(plan), scope, ppMeasure, postProcessor), plan);
			} else {
				primitives.add(measure);
			}
		}
		if (!primitives.isEmpty()) {
			planned.put(primitivePlan.planPrimitiveRetrievals(root.parents(primitivePlan), scope, primitives), primitivePlan);
		}

		root.plans.addAll(executionPlans.values());
		root.invoke();

		final PointListRetrievalResult result = new PointListRetrievalResult(scope, measures);
		planned.forEach((retrievals, plan) -> {
			final IInternalAggregatesRetrievalResult partial = plan.mergeResults(retrievals);
			if (partial != null) {
				result.combineWith(Collections.singletonList(partial));
			}
		});
		return result;
	}

	@Override
	public String toString() {
		return name + " on " + pivot;
	}

	/** The root task of a retrieval: it executes the plans, then waits for all the retrievals, its children. */
	protected static class RetrievalRoot extends CancellableCountedCompleterWithChildren<Void> {

		private static final long serialVersionUID = 1L;

		protected final List<ExecutionPlan> plans = new ArrayList<>();

		protected RetrievalRoot() {
			super(null);
		}

		/** @return the parents of the top-level retrievals of a plan: this root on each partition */
		protected CancellableCountedCompleter<?>[] parents(ExecutionPlan plan) {
			final CancellableCountedCompleter<?>[] parents = new CancellableCountedCompleter<?>[plan.getMaxNumPartitions()];
			Arrays.fill(parents, this);
			return parents;
		}

		@Override
		protected void computeSafely() {
			for (ExecutionPlan plan : plans) {
				plan.executeAll();
			}
		}
	}
}
