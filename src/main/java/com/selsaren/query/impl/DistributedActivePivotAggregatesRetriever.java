package com.selsaren.query.impl;

import com.selsaren.distribution.impl.DistributedActivePivotSession;
import com.selsaren.distribution.impl.DistributionUtil;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.pivot.cube.hierarchy.measures.impl.IDistributedMeasureMember;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pivot.impl.DistributedActivePivotVersion;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.biz.pivot.postprocessing.IDistributedPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPartitionedPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.ExecutionPlan;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.map.TIntIntMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Distributed implementation of {@link IActivePivotAggregatesRetriever}.
 * <p>
 * It detects if a measure belongs to a single cube or requires a map/reduce federation of
 * matching data from all cubes contributing to the dimension members.
 *
 */
public class DistributedActivePivotAggregatesRetriever extends ActivePivotAggregatesRetriever {

	/** The messenger used to send query requests */
	protected final IDistributedMessenger<IActivePivotSession> messenger;

	/** Timeout of the messages sent to the cluster members */
	protected final long messageTimeout;

	/** The members of the cluster of the pivot we use to retrieved aggregates */
	protected final String[] clusterMembers;

	public DistributedActivePivotAggregatesRetriever(String name, DistributedActivePivotSession session, IContextSnapshot contextSnapshot, IMeasuresProvider measuresProvider) {
		this(name, session, contextSnapshot, measuresProvider, false);
	}

	public DistributedActivePivotAggregatesRetriever(String name, DistributedActivePivotSession session, IContextSnapshot contextSnapshot, IMeasuresProvider measuresProvider, boolean isContinuous) {
		super(name, session, contextSnapshot, measuresProvider, isContinuous);
		DistributedActivePivotVersion dPivot = session.getActivePivot();
		this.messenger = dPivot.getMessenger();
		this.messageTimeout = DistributionUtil.computeMessengerTimeout(dPivot, this.messenger);

		this.clusterMembers = dPivot.getRemotePivotIdByAddress().keySet().toArray(new String[0]);
	}

	public DistributedActivePivotAggregatesRetriever(String name, IActivePivotAggregatesRetriever sharedMeasuresRetriever, DistributedActivePivotSession session, IContextSnapshot snapshot, IMeasuresProvider measuresProvider, boolean isContinuous) {
		super(name, sharedMeasuresRetriever, session, snapshot, measuresProvider, isContinuous);
		DistributedActivePivotVersion dPivot = session.getActivePivot();
		this.messenger = dPivot.getMessenger();
		this.messageTimeout = DistributionUtil.computeMessengerTimeout(dPivot, this.messenger);

		this.clusterMembers = dPivot.getRemotePivotIdByAddress().keySet().toArray(new String[0]);
	}

	/**
	 * Distributed plans use no identity mapping.
	 */
	protected TIntIntMap createIdentityMapping(IGlobalAggregateProviderVersion fullProvider) {
		return null;
	}

	/**
	 * Gets or creates the execution plan for the given partitioning. The argument can be either {@code null} or the
	 * partitioning of the full provider, for which a {@link DistributedExecutionPlan} is used.
	 */
	protected ExecutionPlan getOrCreateExecutionPlan(IPartitioning partitioning) {
		ExecutionPlan plan = null;
		IPartitioning nonNullPartitioning = partitioning != null ? partitioning : NULL_PARTITIONING;
		plan = executionPlans.get(nonNullPartitioning);
		if (plan == null) {
			if (nonNullPartitioning == this.fullProvider.getPartitioning()) {
				plan = new DistributedExecutionPlan(this, nonNullPartitioning, this.clusterMembers);
			} else if (nonNullPartitioning == NULL_PARTITIONING) {
				plan = new ExecutionPlan(this, nonNullPartitioning, getMaxPartitionId(nonNullPartitioning));
			} else {
				throw new QuartetRuntimeException("Only the null and distributed partitioning are allowed");
			}
			executionPlans.put(nonNullPartitioning, plan);
		}
		return plan;
	}

	/**
	 * Gets the execution plan of a post-processed measure.
	 * <p>
	 * Measures belonging to a single cube and distributable post-processors use the distributed plan, the others
	 * use the default plan.
	 */
	@Override
	protected ExecutionPlan getPostProcessorPlan(
			ExecutionPlan parentPlan,
			ILocation location,
			IPostProcessedMeasure<?> measure,
			IPostProcessor<?> postProcessor) {

		if (belongsToSingleCube(measure)) {
			// Data of the measure lies in a single cube
			return getOrCreateExecutionPlan(this.fullProvider.getPartitioning());
		}

		// The inputs can belong to multiple cubes
		if (isDistributedPostProcessor(postProcessor, location)) {
			return getOrCreateExecutionPlan(this.fullProvider.getPartitioning());
		} else {
			// Aggregation must be done in the local JVM
			return super.getPostProcessorPlan(parentPlan, location, measure, postProcessor);
		}
	}

	/**
	 * Checks if a measure belongs to a single cube according to the locality identifier of the pivot.
	 *
	 * @param measure The measure to test.
	 * @return True if the measure belongs to a single cube, false otherwise.
	 */
	protected boolean belongsToSingleCube(IMeasureMember measure) {
		return getDistributedPivotVersion().getLocalityIdentifier().belongsToSingleCube(measure.getName());
	}

	/**
	 * Tests if a post-processor can be distributed at the given location.
	 *
	 * @param postProcessor The {@link IPostProcessor} to handle.
	 * @param location The location to compute.
	 * @return True if the {@link IPostProcessor} can be distributed.
	 */
	protected boolean isDistributedPostProcessor(IPostProcessor<?> postProcessor, final ILocation location) {
		// check if this postProcessor implements IDistributedPostProcessor
		// and can be distributed at this location
		return postProcessor instanceof IDistributedPostProcessor && ((IDistributedPostProcessor) postProcessor).canBeDistributed(location);
	}

	/**
	 * Gets the partitioning best suited for a partitioned post-processor. The partitioning of the full provider is returned when the
	 * partitioning levels of the post-processor cover all the distributing fields of the measure's application, the partitioning
	 * of the current plan otherwise.
	 *
	 * @param currentPlan The current execution plan.
	 * @param location The input location.
	 * @param measure The measure to post-process.
	 * @param postProcessor The post processor computing the measure.
	 * @return The best suited partitioning.
	 */
	protected IPartitioning getPostProcessorPartitioning(
			ExecutionPlan currentPlan,
			ILocation location,
			IMeasureMember measure,
			IPartitionedPostProcessor<?> postProcessor) {

		if (measure instanceof IDistributedMeasureMember) {
			IQueryClusterDefinition.IDistributedApplicationDefinition app = ((IDistributedMeasureMember) measure).getApplication();
			if (app != null) {
				String distributingFieldsToParse = app.getDistributingFields();
				if (distributingFieldsToParse != null) {
					List<String> distributingFields = Arrays.asList(distributingFieldsToParse.split(","));
					List<? extends ILevelInfo> partLevels = postProcessor.getPartitioningLevels(location);
					if (partLevels == null || partLevels.isEmpty()) {
						return currentPlan.getPartitioning();
					}
					Set<String> partFields = new HashSet<>(partLevels.size());
					for (ILevelInfo lvl : partLevels) {
						partFields.add(lvl.getField().getProperty().getName());
					}
					// if post-processor is over-partitioned (i.e. more precise than distributing fields)
					// the distributed partitioning can be used
					if (partFields.containsAll(distributingFields)) {
						return this.fullProvider.getPartitioning();
					}
				}
			}
		}

		return currentPlan.getPartitioning();
	}

	/**
	 * @return The pivot on which this query is executing.
	 */
	public DistributedActivePivotVersion getDistributedPivotVersion() {
		return (DistributedActivePivotVersion) pivot;
	}

	/**
	 * @return The message timeout
	 */
	public long getMessageTimeout() {
		return messageTimeout;
	}

}
