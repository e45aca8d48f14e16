package com.selsaren.query.impl;

import com.selsaren.distribution.IDistributedActivePivotContext;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.impl.AQueryBroadcastMessage;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResultTransporter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.distribution.ILocationTranslator;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * The aggregates retrievals that a query cube sends to one data cube. Before it is sent, its locations are translated
 * into those of the data cube; the data cube retrieves the aggregates at each of them and sends back the transporter
 * of the results, which the query cube turns back into results on its own locations.
 */
public class RetrieveAggregatesMessage extends AQueryBroadcastMessage<ScopedAggregatesRetrievalResultTransporter, Void> {

	private static final long serialVersionUID = 1L;

	/** The retrievals, with the locations of the query cube until they are translated */
	protected AggregatesRetrievalListTransporter retrievalsTransporter = new AggregatesRetrievalListTransporter();

	/** The address of the data cube */
	protected transient String member;
	/** The hierarchical mapping of the query cube */
	protected transient IHierarchicalMapping mapping;
	/** The measures of the query cube */
	protected transient IMeasuresProvider measuresProvider;
	/** Translates the locations of the query cube into those of the data cube */
	protected transient ILocationTranslator translator;
	/** The application of the data cube */
	protected transient String applicationId;
	/** Whether the measures of the query cube bear the name of their application */
	protected transient boolean useApplicationMeasureNames;
	/** The locations of the query cube that each translated location stands for, or <code>null</code> if no translation */
	protected transient Map<ILocation, Set<IScopeLocation>> scopeMappings;
	/** The action that waits for this message */
	protected transient DistributedExecutionPlan.RetrieveAggregatesMessageAction action;
	/** The results, on the locations of the query cube, once the data cube answered */
	protected transient IInternalScopedAggregatesRetrievalResult result;

	/** Constructor for serialization */
	public RetrieveAggregatesMessage() {
	}

	/**
	 * Constructor.
	 *
	 * @param member The address of the data cube
	 * @param context The context of the query cube
	 * @param userName The user running the query
	 * @param mapping The hierarchical mapping of the query cube
	 * @param measuresProvider The measures of the query cube
	 * @param translator Translates the locations of the query cube into those of the data cube
	 * @param applicationId The application of the data cube
	 * @param useApplicationMeasureNames Whether the measures of the query cube bear the name of their application
	 */
	public RetrieveAggregatesMessage(String member, IDistributedActivePivotContext context, String userName, IHierarchicalMapping mapping,
			IMeasuresProvider measuresProvider, ILocationTranslator translator, String applicationId, boolean useApplicationMeasureNames) {
		super(context, userName);
		this.member = member;
		this.mapping = mapping;
		this.measuresProvider = measuresProvider;
		this.translator = translator;
		this.applicationId = applicationId;
		this.useApplicationMeasureNames = useApplicationMeasureNames;
	}

	/**
	 * Translates the locations of the retrievals into those of the data cube, once all the retrievals are added.
	 */
	public void completeInitialization() {
		this.scopeMappings = retrievalsTransporter.translateToLocalLocations(translator);
	}

	/**
	 * @param action The action that waits for this message: it waits for one more completion
	 */
	public void setAction(DistributedExecutionPlan.RetrieveAggregatesMessageAction action) {
		this.action = action;
		action.addToPendingCount(1);
	}

	@Override
	protected Future<ScopedAggregatesRetrievalResultTransporter> executeAsyncInQuery(CountedCompleter<?> parent, IActivePivotSession session) {
		final ActivePivotVersion version = (ActivePivotVersion) session.getActivePivot();
		final IMeasuresProvider localMeasures = version.getMeasuresProvider();
		final IActivePivotAggregatesRetriever retriever = version.createAggregatesRetriever(localMeasures, contextSnapshotToSet);
		final ScopedAggregatesRetrievalResult scoped = new ScopedAggregatesRetrievalResult();
		for (IAggregatesRetrievalDescription retrieval : retrievalsTransporter.toRetrievals(localMeasures)) {
			scoped.addResult(retriever.retrieveAggregates(retrieval.getLocation(), retrieval.getMeasures()));
		}
		return CompletableFuture.completedFuture(new ScopedAggregatesRetrievalResultTransporter(scoped));
	}

	@Override
	public Void processReplies(Collection<IBroadcastResult<ScopedAggregatesRetrievalResultTransporter>> answers) {
		for (IBroadcastResult<ScopedAggregatesRetrievalResultTransporter> answer : answers) {
			this.result = answer.getAnswer().createResult(applicationId, mapping, scopeMappings, measuresProvider, useApplicationMeasureNames,
					scopeMappings == null ? null : translator);
		}
		return null;
	}

	@Override
	public void processException(Exception ex) {
		super.processException(ex);
		if (action != null) {
			action.completeExceptionally(ex);
		}
	}

	@Override
	public RetrieveAggregatesMessage copyForRemoteExecution() {
		return (RetrieveAggregatesMessage) clone();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(retrievalsTransporter);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		retrievalsTransporter = (AggregatesRetrievalListTransporter) in.readObject();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "-" + getId() + " [to=" + member + ", retrievals=" + retrievalsTransporter.size() + "]";
	}

}
