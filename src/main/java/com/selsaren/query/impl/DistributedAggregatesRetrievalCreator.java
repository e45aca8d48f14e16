/*
 * Builds the per-partition retrievals of a distributed execution plan. Primitive retrievals take
 * their results from a RetrieveAggregatesMessageAction attached with setMessageAction.
 * Post-processed retrievals plan no prefetchers and read their single
 * DistributedAggregatesRetrieval child instead. Both creator methods walk partitions 0 to
 * plan.getMaxNumPartitions() - 1 and create a retrieval only where the matching parent completer
 * is non-null. Neither retrieval computes anything itself; results are set in onRegularCompletion,
 * so the message action must be attached before the primitive retrieval completes. The
 * post-processed retrievals are also registered with the plan as temporary scoped primitive
 * retrievals.
 */
package com.selsaren.query.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.AAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.impl.APostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.impl.APrimitiveAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesRetrievalCreator;
import com.syvirel.biz.pivot.query.aggregates.impl.ExecutionPlan;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Distributed {@link AggregatesRetrievalCreator}.
 */
public class DistributedAggregatesRetrievalCreator extends AggregatesRetrievalCreator {

	public DistributedAggregatesRetrievalCreator(ExecutionPlan plan) {
		super(plan);
	}

	@Override
	public IPrimitiveRetrieval[] createFinalPrimitiveRetrievals(
			final CancellableCountedCompleter<?>[] parents,
			final IScopeLocation location,
			final Collection<? extends IMeasureMember> measures) {

		// One slot per partition; slots whose parent is null stay null, so callers must skip null
		// entries.
		final IPrimitiveRetrieval[] retrievals   = new IPrimitiveRetrieval[plan.getMaxNumPartitions()];

		final int maxP = plan.getMaxNumPartitions();
		for (int p = 0; p < maxP; p++) {
			// Reads parents by partition index, so parents must have at least
			// getMaxNumPartitions() entries.
			final CancellableCountedCompleter<?> parent = parents[p];

			if (parent != null) {
				final DistributedAggregatesRetrieval retrieval = new DistributedAggregatesRetrieval(parent, location, plan, p, plan.getRetriever().getHierarchicalMapping());
				retrievals[p] = retrieval;
			}
		}

		return retrievals;
	}


	/**
	 * Primitive retrieval for one partition that does no work itself; on completion it takes its
	 * start time and result from the attached message action.
	 */
	public static class DistributedAggregatesRetrieval extends APrimitiveAggregatesRetrieval {

		private static final long serialVersionUID = 1L;

		protected final IHierarchicalMapping mapping;
		/**
		 * Null until setMessageAction is called; onRegularCompletion dereferences it, so it must
		 * be set before this retrieval completes.
		 */
		protected DistributedExecutionPlan.RetrieveAggregatesMessageAction messageAction;

		public DistributedAggregatesRetrieval(
				CancellableCountedCompleter<?> parent,
				IScopeLocation location,
				ExecutionPlan executionPlan,
				int partition,
				IHierarchicalMapping mapping) {
			super(parent, executionPlan, location, partition);
			this.mapping = mapping;
		}

		/**
		 * Exposes the start time copied from the message action, which
		 * DistributedPostProcessedRetrieval reads.
		 */
		protected long getStartTime(){
			return startTime;
		}

		public void setMessageAction(DistributedExecutionPlan.RetrieveAggregatesMessageAction action) {
			messageAction = action;

			// Links both directions: the action becomes this retrieval's child and this retrieval
			// becomes one of the action's parents; that action is the only child hasOnlyOneChild
			// accepts.
			addChild(action);
			action.addParent(this);
		}

		@Override
		public Collection<AAggregatesRetrieval> getSubtaskRetrievals() {
			// FIXME Is that correct ? Note that the outcome may be a retrieval with a retrieval with a retrieval 
			assert hasOnlyOneChild() : "Incorrect number of subtask retrievals " + children;
			
			// No subtask retrievals are reported; the assertion above allows only zero children or
			// the single message action.
			return Collections.emptyList();
		}

		protected boolean hasOnlyOneChild() {
			List<CancellableCountedCompleter<?>> children = this.children;
			// True for no children, or for exactly one child that is a
			// RetrieveAggregatesMessageAction; two children, or one child of another type, gives
			// false.
			return children.isEmpty() || (children.size() == 1 && (children.get(0) instanceof DistributedExecutionPlan.RetrieveAggregatesMessageAction));
		}

		@Override
		public IHierarchicalMapping getHierarchicalMapping() {
			return mapping;
		}

		@Override
		protected void computeSafely() {
			// Nothing to do here, this retrieval is done by the plan
		}

		@Override
		protected void afterCompute(Throwable t) {
			// With no compute work, only tryComplete runs here; in CountedCompleter it completes
			// this task once its pending count is zero and otherwise decrements it.
			tryComplete();
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);

			this.startTime = messageAction.startTime;
			// This partition's result is looked up from the message action by location and
			// measures.
			final IInternalAggregatesRetrievalResult result = messageAction.getResult(getLocation(), getMeasures(), partition);
			setRawResult(result);
		}

		@Override
		protected void removeFromSubtasks() {
			throw new UnsupportedOperationException("A distributed retrieval should not be removed.");
		}

		@Override
		public Set<IAggregatesRetrieval> getContributingChildren() {
			return Collections.emptySet();
		}

		@Override
		public boolean isRangeShareable() {
			return false;
		}

	}

	@Override
	public PostProcessedPlanningResult createPostProcessedRetrievals(
			final CancellableCountedCompleter<?>[] parents,
			final IScopeLocation location,
			final IPostProcessedMeasure<?> measure,
			final IPostProcessor<?> postProcessor) {

		final int maxNumPartitions = plan.getMaxNumPartitions();
		final IPostProcessedRetrieval[] retrievals = new IPostProcessedRetrieval[maxNumPartitions];

		// Same per-partition walk as createFinalPrimitiveRetrievals; null parents leave null
		// slots.
		for (int p = 0; p < maxNumPartitions; p++) {
			final CancellableCountedCompleter<?> parent = parents[p];
			if (parent != null) {
				final DistributedPostProcessedRetrieval retrieval = new DistributedPostProcessedRetrieval(parent, location, plan, p, measure, postProcessor);
				retrievals[p] = retrieval;
			}
		}

		// Also register the post-processed retrievals as temporary scoped primitive retrievals
		plan.contributeTemporaryScopedPrimitiveRetrieval(ActivePivotAggregatesRetriever.toCompletersArray(retrievals), location, measure);

		// The planning result carries the array as built, null slots included.
		return new PostProcessedPlanningResult(plan, retrievals);
	}


	/**
	 * There is no {@code IPrefetcher} planned on this retrieval, its result is taken from its single
	 * distributed child retrieval.
	 */
	public static class DistributedPostProcessedRetrieval extends APostProcessedRetrieval {

		private static final long serialVersionUID = 1L;

		public DistributedPostProcessedRetrieval(
				CancellableCountedCompleter<?> parent,
				IScopeLocation location,
				ExecutionPlan executionPlan,
				int partition,
				IPostProcessedMeasure<?> measure,
				IPostProcessor<?> postProcessor) {
			super(parent, executionPlan, location, partition, measure, postProcessor);
		}

		@Override
		public boolean shouldPlanPrefetchers() {
			// Returns false so no prefetchers are planned; the value comes from the single child
			// in onRegularCompletion.
			return false;
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			// The fence is released in the finally block, so it is freed even when super, the cast
			// or restrictToMeasures throws.
			final Object fence = acquireFence();
			try {
				super.onRegularCompletion(caller);

				assert children.size() == 1;
				// Needs the single child to be a DistributedAggregatesRetrieval; any other child
				// type makes the cast throw ClassCastException.
				final DistributedAggregatesRetrieval distRetr = (DistributedAggregatesRetrieval) children.get(0);
				final IInternalAggregatesRetrievalResult underlyingResult = distRetr.getFullResult();

				// Copies the child's start time, which that child itself took from its message
				// action.
				startTime = distRetr.getStartTime();

				if (underlyingResult != null){
					// This retrieval computes only a single measure, so the others are stripped
					setRawResult(underlyingResult.restrictToMeasures(new String[]{ measure.getName() }));
				}
				else{
					// A null underlying result is passed on as a null raw result.
					setRawResult(null);
				}
			}
			finally {
				releaseFence(fence);
			}
		}

		@Override
		protected void removeFromSubtasks() {
			throw new UnsupportedOperationException("A distributed retrieval should not be removed.");
		}

		@Override
		public Set<IAggregatesRetrieval> getContributingChildren() {
			assert this.children.size() == 1;
			IAggregatesRetrieval child = (IAggregatesRetrieval) this.children.get(0);
			Set<IAggregatesRetrieval> children = Collections.singleton(child);
			children.addAll(child.getContributingChildren());
			return children;
		}

		@Override
		public boolean isRangeShareable() {
			return false;
		}
	}

}
