/*
 * Builds one version of a distributed cube. It fixes the view id, the address-to-cube-id map, an
 * address-to-application-id map, the messenger and a locality identifier when the version is
 * constructed. The base version's factory hooks are overridden so that sessions, aggregates
 * retrievers (plain and continuous), drillthrough executors, aggregates caches and location
 * translators are the distributed variants. Measure initialization may drop a non-distributed
 * measure whose underlying measure is missing. Such a measure is removed from the measure
 * hierarchy, not reported as a failure. Most accessors delegate to the DistributedActivePivotBase
 * reached through the base field.
 */
package com.selsaren.pivot.impl;

import com.selsaren.distribution.IDistributedActivePivot;
import com.selsaren.distribution.IDistributedActivePivotContext;
import com.selsaren.distribution.IDistributedActivePivotVersion;
import com.selsaren.distribution.ILocalityIdentifier;
import com.selsaren.distribution.ILocationTranslatorFactory;
import com.selsaren.distribution.impl.ClusterLocalityIdentifierFactory;
import com.selsaren.distribution.impl.DistributedActivePivotSession;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.hierarchy.measures.impl.DistributedMeasureHierarchyVersion;
import com.selsaren.pivot.cube.hierarchy.measures.impl.IDistributedMeasureMember;
import com.selsaren.query.impl.DistributedActivePivotAggregatesRetriever;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.SimpleMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.distribution.ILocationTranslator;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.biz.pivot.postprocessing.PostProcessorInitializationException;
import com.syvirel.biz.pivot.postprocessing.UnknownUnderlyingMeasureException;
import com.syvirel.biz.pivot.postprocessing.UnknownUnderlyingMeasureRuntimeException;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesCache;
import com.syvirel.fwk.Registry;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Version of a {@link MultiVersionDistributedActivePivot}.
 */
public class DistributedActivePivotVersion extends ActivePivotVersion implements IDistributedActivePivotVersion {

	/**
	 * Used only to log measures hidden by canIgnoreInitializationException.
	 */
	private static final Logger LOGGER = Logger.getLogger(DistributedActivePivotVersion.class.getName());

	/**
	 * Messenger used to communicate with other members of the cluster.
	 */
	protected final IDistributedMessenger<IActivePivotSession> messenger;

	/** Locality identifier of this version. */
	protected final ILocalityIdentifier localityIdentifier;

	/** Mapping data cube address to data cube id. */
	protected final Map<String, String> remotePivotIdByAddress;

	/** Mapping member address to application id. */
	protected final Map<String, String> applicationIdByAddress;

	/** View id of this version */
	protected final long viewId;

	/**
	 * Constructor.
	 *
	 * @param epoch root epoch
	 * @param mvPivot multi-version associated active pivot
	 * @param remotePivotIdFromAddresses addresses to remote data cube identifiers mapping
	 * @param viewId view id of this version
	 */
	public DistributedActivePivotVersion(
			IEpoch epoch,
			MultiVersionDistributedActivePivot mvPivot,
			Map<String, String> remotePivotIdFromAddresses,
			final long viewId) {
		super(epoch, mvPivot);
		this.viewId = viewId;
		// An unmodifiable view, not a copy, so later changes to the caller's map are visible here.
		this.remotePivotIdByAddress = Collections.unmodifiableMap(remotePivotIdFromAddresses);
		// Called from the constructor, so an override in a subclass would run before that
		// subclass's own fields are set.
		this.applicationIdByAddress = Collections.unmodifiableMap(buildApplicationMapping());

		final DistributedActivePivotBase base = mvPivot.getBase();
		this.messenger = base.getMessenger();

		// The keys are copied into a new set, so the locality identifier for this view is built
		// from the cube addresses known at construction.
		final Set<String> members = new HashSet<>(remotePivotIdFromAddresses.keySet());
		this.localityIdentifier = base
				.getLocalityIdentifierFactory()
				.createIdentifier(
						viewId,
						members);
	}

	/**
	 * Build the mapping from member address to application id.
	 *
	 * @return The application id mapping
	 */
	protected Map<String, String> buildApplicationMapping() {
		// Assumes the locality identifier factory is a ClusterLocalityIdentifierFactory; any other
		// factory type fails with ClassCastException. Each member address maps to the id of its
		// application object.
		final Map<String, String> temp = new HashMap<>();
		((ClusterLocalityIdentifierFactory) ((DistributedActivePivotBase) this.base).getLocalityIdentifierFactory())
			.getMembersAddressToApplication()
			.forEach((address, app) -> {
				temp.put(address, app.getApplicationId());
			});
		return temp;
	}

	@Override
	protected SimpleMeasuresProvider initializeMeasures() throws PostProcessorInitializationException {
		final SimpleMeasuresProvider simpleMeasuresProvider = new SimpleMeasuresProvider();
		// Assumes the measure hierarchy is at index 0 of the cube's hierarchies and is a
		// DistributedMeasureHierarchyVersion.
		final DistributedMeasureHierarchyVersion measureHier = (DistributedMeasureHierarchyVersion) cube.getHierarchies().get(0);
		final Set<? extends IMeasureMember> uninitializedMeasures = MeasuresUtil.initMeasures(measureHier.retrieveMembers(),
				this,
				simpleMeasuresProvider,
				DistributedActivePivotVersion::canIgnoreInitializationException);
		// initMeasures is given canIgnoreInitializationException as its error filter, and the
		// measures it returns are hidden by removing them from the measure hierarchy, so queries
		// no longer see them.
		if (uninitializedMeasures != null && !uninitializedMeasures.isEmpty()) {
			// Remove the measures that could not be initialized from the measure hierarchy
			measureHier.removeMeasureMembers(uninitializedMeasures);
		}
		return simpleMeasuresProvider;
	}

	/**
	 * Check whether a measure initialization error can be ignored. The error can be ignored if it is due to an unknown underlying measure
	 * and this measure is not a {@link IDistributedMeasureMember distributed measure}.
	 *
	 * @param measure measure that failed to initialize
	 * @param e the initialization error
	 * @return <code>true</code> if the measure initialization exception can be ignored, <code>false</code> otherwise
	 */
	protected static Boolean canIgnoreInitializationException(final IMeasureMember measure, final Exception e) {
		// Walks to the innermost cause: for e wrapping X wrapping
		// UnknownUnderlyingMeasureException, cause ends on the last one. A null e leaves cause
		// null, which matches neither type, so the result is false.
		Throwable cause = e;
		while (cause != null && cause.getCause() != null) {
			cause = cause.getCause();
		}
		final boolean isUnknown;
		final boolean isRuntime;
		if (cause instanceof UnknownUnderlyingMeasureException) {
			isUnknown = true;
			isRuntime = false;
		}
		else if (cause instanceof UnknownUnderlyingMeasureRuntimeException) {
			isUnknown = true;
			isRuntime = true;
		}
		else {
			isUnknown = false;
			isRuntime = false;
		}
		// A distributed measure is never ignored here, even when its underlying measure is
		// unknown, so its failure is not hidden.
		final boolean ignore = isUnknown && !(measure instanceof IDistributedMeasureMember);
		if (ignore) {
			// isRuntime picks which of the two exception types to cast to; String.valueOf keeps a
			// null name printable.
			final String missingMeasureName = isRuntime
					? String.valueOf(((UnknownUnderlyingMeasureRuntimeException) cause).getMissingMeasureName())
					: String.valueOf(((UnknownUnderlyingMeasureException) cause).getMissingMeasureName());
			LOGGER.info("Measure " + measure + " has been hidden because its underlying measure " + missingMeasureName + " is missing");
		}
		// Returns the shared Boolean constants instead of a primitive, to match the boxed return
		// type.
		return ignore ? Boolean.TRUE : Boolean.FALSE;
	}

	@Override
	public IActivePivotAggregatesRetriever createAggregatesRetriever(
			final IMeasuresProvider measuresProvider,
			final IContextSnapshot contextSnapshot) {
		// Reads the session field directly, while the continuous variants below go through
		// getSession; both are cast to DistributedActivePivotSession.
		return new DistributedActivePivotAggregatesRetriever(
				"Distributed aggregates retriever",
				(DistributedActivePivotSession) session,
				contextSnapshot,
				measuresProvider);
	}

	@Override
	public IActivePivotAggregatesRetriever createContinuousAggregatesRetriever(
			final IMeasuresProvider measuresProvider,
			final IContextSnapshot snapshot,
			@SuppressWarnings("unused") final Object event) {
		// Same retriever type as the plain one, with the extra trailing true passed only by the
		// two continuous factories.
		return new DistributedActivePivotAggregatesRetriever(
				"Continuous aggregates retriever",
				this.getSession(),
				snapshot,
				measuresProvider,
				true);
	}

	@Override
	public IActivePivotAggregatesRetriever createAdditionalMeasuresContinuousAggregatesRetriever(
			final String name,
			final IActivePivotAggregatesRetriever sharedMeasuresRetriever,
			final IMeasuresProvider measuresProvider,
			final IContextSnapshot snapshot,
			@SuppressWarnings("unused") final Object event) {
		// Passes the shared measures retriever through, so this retriever is created with a
		// reference to it.
		return new DistributedActivePivotAggregatesRetriever(
				name,
				sharedMeasuresRetriever,
				this.getSession(),
				snapshot,
				measuresProvider,
				true);
	}

	@Override
	protected AggregatesCache<ICachedAggregates> doCreateAggregatesCache(final IAggregatesCacheDescription cacheDescription, final IAggregatesContinuousQueryEngine cqEngine) {
		// The cache covers every measure member of this version's hierarchies, along with the
		// handler dependencies and the continuous query engine's streams.
		return new AggregatesCache<>(
				MeasuresUtil.getMeasureMembers(this.getHierarchies()).values(),
				this.handlerRegistry.getHandlersDependencies(),
				cqEngine.getStreams(),
				cacheDescription,
				false);
	}

	@Override
	protected DistributedActivePivotSession createSession(MultiVersionActivePivot mvPivot) {
		// The session is bound to this version, the distributed multi-version pivot and this
		// version's cube.
		return new DistributedActivePivotSession(
				this,
				(MultiVersionDistributedActivePivot) mvPivot,
				this.cube);
	}

	@Override
	public DistributedActivePivotBase getBase() {
		return (DistributedActivePivotBase) super.getBase();
	}

	@Override
	public DistributedActivePivotSession getSession() {
		return (DistributedActivePivotSession) super.getSession();
	}

	@Override
	public IDistributedMessenger<IActivePivotSession> getMessenger() {
		return this.messenger;
	}

	@Override
	public ILocalityIdentifier getLocalityIdentifier() {
		return this.localityIdentifier;
	}

	@Override
	public ILocationTranslator createLocationTranslator(String dataCubeAddress) {
		final DistributedActivePivotBase base = (DistributedActivePivotBase) this.base;
		final ILocationTranslatorFactory factory = base.locationTranslatorFactories.getLocationTranslatorFactory(dataCubeAddress);
		// The translator factory is selected per data cube address, and the translator is built
		// over this version's sub-cube hierarchies.
		return factory.createTranslator(this.subCubeHierarchies);
	}

	@Override
	protected IDrillthroughExecutor createDrillthroughExecutor(IActivePivotSession session) {
		// The drillthrough executor is a Registry plugin created under the DISTRIBUTED_DT_EXECUTOR
		// key, with the session as its argument.
		return Registry.createExtendedPluginValue(
				IDrillthroughExecutor.class,
				"DISTRIBUTED_DT_EXECUTOR",
				session);
	}

	@Override
	public Map<String, String> getRemotePivotIdByAddress() {
		return this.remotePivotIdByAddress;
	}

	@Override
	public Map<String, String> getApplicationByAddress() {
		return this.applicationIdByAddress;
	}

	@Override
	public long getViewId() {
		return this.viewId;
	}

	@Override
	public IDistributedActivePivotDescription getDescription() {
		return (IDistributedActivePivotDescription) super.getDescription();
	}

	@Override
	public Properties getDistributedProperties() {
		return ((DistributedActivePivotBase) this.base).getDistributedProperties();
	}

	@Override
	public IDatastoreVersion retrieveMatchingDatastore() {
		// No datastore version is matched to a distributed version; callers receive null.
		return null;
	}

	@Override
	public IDistributedActivePivotContext getContext() {
		return (IDistributedActivePivotContext) this.base.getContext();
	}

	@Override
	public IDistributedActivePivot.DataReplication getDataReplicationPolicy() {
		return ((DistributedActivePivotBase) this.base).getDataReplicationPolicy();
	}

	@Override
	public boolean isDistributed() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		// With only one sub-cube hierarchy, the version is reported empty without consulting the
		// superclass.
		if (this.subCubeHierarchies.size() == 1) {
			// this is a single-hierarchy cube containing only the measure hierarchy.
			return true;
		}
		return super.isEmpty();
	}

	@Override
	public boolean useApplicationMeasureNames() {
		return this.getBase().useApplicationMeasureNames();
	}
}
