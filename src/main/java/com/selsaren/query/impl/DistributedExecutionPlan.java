package com.selsaren.query.impl;

import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.distribution.IDistributedActivePivot;
import com.selsaren.distribution.IDistributedActivePivotVersion;
import com.selsaren.distribution.ILocalityIdentifier;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.pivot.impl.DistributedActivePivotVersion;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IInternalScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesRetrievalCreator;
import com.syvirel.biz.pivot.query.aggregates.impl.ExecutionPlan;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Executes a distributed {@link com.syvirel.biz.pivot.query.IAggregatesQuery}.
 * <p>
 * Aggregates are retrieved by creating a {@link RetrieveAggregatesMessage} for each
 * cluster node.
 *
 * @see RetrieveAggregatesMessage
 *
 */
public class DistributedExecutionPlan extends ExecutionPlan {

	/** List of the cluster members to execute the retrieval on */
	protected final String[] clusterMembers;

	/**
	 * Constructor
	 *
	 * @param retriever a distributed table aggregates retriever
	 * @param partitioning The partitioning used on the cube table.
	 * @param clusterMembers List of cluster members to query
	 */
	public DistributedExecutionPlan(DistributedActivePivotAggregatesRetriever retriever,
			IPartitioning partitioning,
			String[] clusterMembers) {
		this(retriever, partitioning, clusterMembers.length - 1, clusterMembers);
	}

	public DistributedExecutionPlan(DistributedActivePivotAggregatesRetriever retriever,
			IPartitioning partitioning,
			int maxPartitionId,
			String[] clusterMembers) {
		super(retriever, partitioning, maxPartitionId);
		this.clusterMembers = clusterMembers;
	}

	protected boolean isDistributedExecutionPlan() {
		return true;
	}

	/**
	 * @return The appropriate distributed cube
	 */
	@Override
	public DistributedActivePivotAggregatesRetriever getRetriever() {
		return (DistributedActivePivotAggregatesRetriever) this.retriever;
	}

	/**
	 * Prepares the aggregates retrievals and, once all of them have been registered, forks the message action
	 * before executing them.
	 *
	 * Each aggregate retrieval is executed by a {@link RetrieveAggregatesMessage} so we create that message action
	 * as soon as the first retrieval is asked.
	 */
	@Override
	public void executeAll() { 
		RetrieveAggregatesMessageAction messageAction = null;
		final IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.primitiveRetrievals;
		final int capacity = primitiveColumn.getCapacity();
		for (int r = 0; r < capacity; r++) {
			final IPrimitiveRetrieval[] retrievals = primitiveColumn.read(r);
			IScopeLocation location = null;
			Set<IMeasureMember> measures = new HashSet<>();
			if (retrievals != null && retrievals.length > 0) {
				int len = retrievals.length;
				for (int i = 0; i < len; i++) {
					IPrimitiveRetrieval retr = retrievals[i];
					if (retr != null && messageAction == null) {
						// create the message action as soon as we find one retrieval
						messageAction = createMessageAction(retr);
					}

					if (retr instanceof DistributedAggregatesRetrievalCreator.DistributedAggregatesRetrieval) {
						location = retr.getLocation();
						measures.addAll(retr.getMeasures());

						((DistributedAggregatesRetrievalCreator.DistributedAggregatesRetrieval) retr).setMessageAction(messageAction);
					} else {
						throw new QuartetRuntimeException("Unexpected retrieval type: " + retr);
					}
				}
				if (!measures.isEmpty()) {
					messageAction.addRetrieval(location, measures);
				}
			}
		}
		if (messageAction != null) {
			messageAction.fork();
		}
		super.executeAll();
	}

	protected AggregatesRetrievalCreator createBaseRetrievalsCreator() {
		return new DistributedAggregatesRetrievalCreator(this);
	}

	protected void cleanPlanUsingPostProcessorsRangeSharing() {
		//NOOP
	}

	protected void cleanPlanUsingPrimitivesRangeSharing() {
		//NOOP
	}

	/**
	 * Merges a list of aggregates retrieval results.
	 *
	 * @param resultsToMerge A list containing more than one element to merge.
	 * @return The merged results.
	 */
	protected IInternalAggregatesRetrievalResult mergePrimitiveResults(List<? extends IInternalAggregatesRetrievalResult> resultsToMerge) {
		final int numResults = resultsToMerge.size();
		assert numResults > 1;

		IInternalAggregatesRetrievalResult result = resultsToMerge.get(0).clonePrimitives();
		return result.combineWith(resultsToMerge.subList(1, numResults));
	}

	/**
	 * Create a message to be sent to data cubes for each value to retrieve.
	 *
	 * @param parentRetrieval Parent retrieval.
	 * @return A message to retrieve dynamic aggregates.
	 */
	protected DistributedExecutionPlan.RetrieveAggregatesMessageAction createMessageAction(IAggregatesRetrieval parentRetrieval) { 
		final DistributedActivePivotAggregatesRetriever distributedRetriever = getRetriever();
		final DistributedActivePivotVersion pivot = distributedRetriever.getDistributedPivotVersion();

		CancellableCountedCompleter<?> completer = parentRetrieval.getRootParent();
		final RetrieveAggregatesMessageAction messageAction = new RetrieveAggregatesMessageAction(
				completer,
				pivot.getContext().getCurrentUser(),
				pivot,
				distributedRetriever.getMessageTimeout(),
				this.clusterMembers);
		CancellableCountedCompleterWithChildren.addChild(completer, messageAction);

		return messageAction;
	}

	public String printPartitioning() {
		return "Distributed partitioning";
	}

	/**
	 * Aggregates retrieval message action. Contains all the {@link RetrieveAggregatesMessage} needed,
	 * which are all sent and executed asynchronously.
	 *
	 */
	public static class RetrieveAggregatesMessageAction extends MultiCancellableCountedCompleter<Void> {

		/** Serial version UID  */
		private static final long serialVersionUID = 1L;

		/** Distributed Pivot */
		protected final IDistributedActivePivotVersion pivot;

		/** The user name received from the query that created this retrieval */
		protected final String userName;

		/** The messenger */
		protected final IDistributedMessenger<IActivePivotSession> messenger;

		protected final String[] clusterMembers;

		protected final RetrieveAggregatesMessage[] membersMessage;

		protected final IInternalScopedAggregatesRetrievalResult[] membersResult;

		/** The message timeout */
		protected final long messageTimeout;

		protected final ILocalityIdentifier localityIdentifier;

		protected final Map<String, RetrieveAggregatesMessage> messagesPerMember = new HashMap<>();

		protected long startTime;

		public RetrieveAggregatesMessageAction(
				CancellableCountedCompleter<?> parent,
				String userName,
				IDistributedActivePivotVersion pivot,
				long messageTimeout,
				String[] clusterMembers) {
			super(parent);

			this.userName = userName;
			this.pivot = pivot;
			this.messenger = pivot.getMessenger();
			this.messageTimeout = messageTimeout;
			this.localityIdentifier = pivot.getLocalityIdentifier();
			this.clusterMembers = clusterMembers;
			this.membersResult = new IInternalScopedAggregatesRetrievalResult[clusterMembers.length];
			this.membersMessage = new RetrieveAggregatesMessage[clusterMembers.length];
		}

		/**
		 * Adds a retrieval of an {@link IScopeLocation} and its {@link IMeasureMember measures} to the messages.
		 *
		 * @param location The location of the retrieval
		 * @param measures The measures of the retrieval
		 */
		public void addRetrieval(IScopeLocation location, Collection<? extends IMeasureMember> measures) {
			final boolean useApplicationMeasureNames = this.pivot.useApplicationMeasureNames();
			final Collection<String> targetMembers = this.localityIdentifier.getLocality(location, measures);
			for (String member : targetMembers) {
				// One retrievals message is created per targeted cluster member, and the messages are sent in parallel when the action starts.
				RetrieveAggregatesMessage retrievalsMessage = messagesPerMember.get(member);
				if (retrievalsMessage == null) {
					retrievalsMessage = new RetrieveAggregatesMessage(member,  
							((IDistributedActivePivot) this.pivot).getContext(),
							userName,
							this.pivot.getAggregateProvider().getHierarchicalMapping(),
							this.pivot.getMeasuresProvider(), 
							this.pivot.createLocationTranslator(member),
							this.pivot.getApplicationByAddress().get(member),
							useApplicationMeasureNames);

					this.messagesPerMember.put(member, retrievalsMessage);
				}

				final Set<IMeasureMember> restrictedMeasureMembers = new HashSet<IMeasureMember>();
				for (IMeasureMember measure : measures) {
					if (this.localityIdentifier.canBeLocalized(member, location, measure.getName())) {
						restrictedMeasureMembers.add(measure);
					}
				}
				
				String applicationId = this.pivot.getApplicationByAddress().get(member);
				retrievalsMessage.retrievalsTransporter.addRetrieval(
						location, 
						restrictedMeasureMembers, 
						applicationId, 
						useApplicationMeasureNames);
			}
		}

		/**
		 * Returns a result contained in the results of each cluster node.
		 * @param location The results location
		 * @param measures The results measures
		 * @param partition the partition the message is in
		 * @return The corresponding results
		 */
		public IInternalAggregatesRetrievalResult getResult(IScopeLocation location, Collection<? extends IMeasureMember> measures, int partition) {
			IInternalScopedAggregatesRetrievalResult scopedResult = membersResult[partition];
			if (scopedResult == null) {
				return new PointListRetrievalResult(location, (Collection) measures);
			} else {
				final IInternalAggregatesRetrievalResult fullResult = scopedResult.getResult(location);
				if (fullResult == null) {
					return new PointListRetrievalResult(location, (Collection) measures);
				}
				return fullResult.restrictToMeasures(measures);
			}
		}

		protected void afterCompute(Throwable t) {
			tryComplete();
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			final int numMembers = this.clusterMembers.length;

			for (int m = 0; m < numMembers; m++) {
				RetrieveAggregatesMessage message = this.membersMessage[m];
				if (message != null) {
					IInternalScopedAggregatesRetrievalResult result = message.result;
					if (result != null) {
						this.membersResult[m] = result;
					}
				}
			}
		}

		protected void computeSafely() throws Throwable {
			this.startTime = System.nanoTime();
			final int numMembers = clusterMembers.length;
			for (int m = 0; m < numMembers; m++) {
				final String member = clusterMembers[m];
				final RetrieveAggregatesMessage message = this.messagesPerMember.get(member);
				if (message == null) {
					continue;
				}
				message.completeInitialization();
				this.membersMessage[m] = message;
				message.setAction(this);
				messenger.sendMessageAsynchronously(
						message,
						Collections.singleton(member),
						messageTimeout)
				.whenComplete((r, t) -> {
					if (t != null) {
						this.completeExceptionally(t);
					} else {
						this.tryComplete();
					}
				});
			}
		}

	}
}
