// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.postprocessing.IPartitionedPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.impl.ABasicPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The retrievals of a query that run on one partitioning: each planned retrieval is a row holding one retrieval per
 * partition; {@link #executeAll()} forks them all.
 */
public class ExecutionPlan implements IExecutionPlan {

	protected final ActivePivotAggregatesRetriever retriever;

	protected final IPartitioning partitioning;

	protected final int maxNumPartitions;

	/** For each planned primitive retrieval, its retrievals per partition */
	protected final IColumn<IPrimitiveRetrieval[]> primitiveRetrievals = new ListColumn<>();

	/** For each planned post-processed retrieval, its retrievals per partition */
	protected final List<IPostProcessedRetrieval[]> postProcessedRetrievals = new ArrayList<>();

	protected AggregatesRetrievalCreator creator;

	/** @param maxPartitionId the highest partition id: the plan has one more partitions */
	public ExecutionPlan(ActivePivotAggregatesRetriever retriever, IPartitioning partitioning, int maxPartitionId) {
		this.retriever = retriever;
		this.partitioning = partitioning;
		this.maxNumPartitions = maxPartitionId + 1;
	}

	public ActivePivotAggregatesRetriever getRetriever() {
		return retriever;
	}

	public IPartitioning getPartitioning() {
		return partitioning;
	}

	public int getMaxNumPartitions() {
		return maxNumPartitions;
	}

	protected AggregatesRetrievalCreator createBaseRetrievalsCreator() {
		return new AggregatesRetrievalCreator(this);
	}

	protected AggregatesRetrievalCreator getCreator() {
		if (creator == null) {
			creator = createBaseRetrievalsCreator();
		}
		return creator;
	}

	/** Plans the retrieval of measures computed by the aggregate provider, one per partition whose parent is not null. */
	public IPrimitiveRetrieval[] planPrimitiveRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location,
			Collection<? extends IMeasureMember> measures) {
		final IPrimitiveRetrieval[] retrievals = getCreator().createFinalPrimitiveRetrievals(parents, location, measures);
		for (IPrimitiveRetrieval retrieval : retrievals) {
			if (retrieval != null) {
				retrieval.addMeasures(measures);
			}
		}
		((ListColumn<IPrimitiveRetrieval[]>) primitiveRetrievals).rows.add(retrievals);
		return retrievals;
	}

	/** Plans the retrieval of a post-processed measure, one per partition whose parent is not null. */
	public IPostProcessedRetrieval[] planPostProcessedRetrievals(CancellableCountedCompleter<?>[] parents, IScopeLocation location,
			IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
		final IPostProcessedRetrieval[] retrievals = getCreator().createPostProcessedRetrievals(parents, location, measure, postProcessor)
				.getRetrievals();
		postProcessedRetrievals.add(retrievals);
		return retrievals;
	}

	/** Plans the retrieval of a (post-processed) measure as a primitive one, as the input of the given parents. */
	public void contributeTemporaryScopedPrimitiveRetrieval(CancellableCountedCompleter<?>[] parents, IScopeLocation location,
			IMeasureMember measure) {
		planPrimitiveRetrievals(parents, location, Collections.singleton(measure));
	}

	/** Forks all the planned retrievals. */
	@Override
	public void executeAll() {
		final int rows = primitiveRetrievals.getCapacity();
		for (int r = 0; r < rows; r++) {
			fork(primitiveRetrievals.read(r));
		}
		for (IPostProcessedRetrieval[] retrievals : postProcessedRetrievals) {
			fork(retrievals);
		}
	}

	protected static void fork(IAggregatesRetrieval[] retrievals) {
		for (IAggregatesRetrieval retrieval : retrievals) {
			if (retrieval != null) {
				((CancellableCountedCompleter<?>) retrieval).fork();
			}
		}
	}

	/** @return the combination of the results of completed retrievals (one per partition), or null if none has one */
	public IInternalAggregatesRetrievalResult mergeResults(IAggregatesRetrieval[] retrievals) {
		final List<IInternalAggregatesRetrievalResult> results = new ArrayList<>();
		for (IAggregatesRetrieval retrieval : retrievals) {
			if (retrieval != null && ((AAggregatesRetrieval) retrieval).getFullResult() != null) {
				results.add(((AAggregatesRetrieval) retrieval).getFullResult());
			}
		}
		if (results.isEmpty()) {
			return null;
		}
		if (results.size() == 1) {
			return results.get(0);
		}
		return retrievals[0] instanceof IPostProcessedRetrieval ? mergePostProcessedResults(results) : mergePrimitiveResults(results);
	}

	/** @return a new result that sums the given ones */
	protected IInternalAggregatesRetrievalResult mergePrimitiveResults(List<? extends IInternalAggregatesRetrievalResult> resultsToMerge) {
		return resultsToMerge.get(0).clonePrimitives().combineWith(resultsToMerge.subList(1, resultsToMerge.size()));
	}

	/**
	 * @return the results of a post-processed measure on the partitions, merged: the values of a measure whose
	 *         post-processor is an {@link ABasicPostProcessor} partitioned post-processor are reduced by it, the others
	 *         summed
	 */
	protected IInternalAggregatesRetrievalResult mergePostProcessedResults(List<? extends IInternalAggregatesRetrievalResult> resultsToMerge) {
		final IInternalAggregatesRetrievalResult merged = resultsToMerge.get(0).clonePrimitives().combineWith(resultsToMerge.subList(1, resultsToMerge.size()));
		if (!(merged instanceof PointListRetrievalResult)) {
			return merged;
		}
		for (String measureName : merged.getMeasures()) {
			final IMeasureMember measure = retriever.measuresProvider.getMeasure(measureName);
			final IPostProcessor<?> postProcessor = measure instanceof IPostProcessedMeasure ? retriever.measuresProvider.getPostProcessor((IPostProcessedMeasure<?>) measure) : null;
			if (postProcessor instanceof ABasicPostProcessor && postProcessor instanceof IPartitionedPostProcessor) {
				for (ILocation point : merged.getLocations()) {
					final Object[] partitionValues = new Object[resultsToMerge.size()];
					for (int i = 0; i < partitionValues.length; i++) {
						partitionValues[i] = resultsToMerge.get(i).read(point, measureName);
					}
					((PointListRetrievalResult) merged).set(point, measureName, ((ABasicPostProcessor<?>) postProcessor).evaluate(point, partitionValues));
				}
			}
		}
		return merged;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[partitioning=" + partitioning + ", partitions=" + maxNumPartitions + "]";
	}

	/** A column backed by a list. */
	protected static class ListColumn<T> implements IColumn<T> {

		protected final List<T> rows = new ArrayList<>();

		@Override
		public int getCapacity() {
			return rows.size();
		}

		@Override
		public T read(int row) {
			return rows.get(row);
		}
	}
}
