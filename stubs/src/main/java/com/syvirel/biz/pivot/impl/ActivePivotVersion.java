// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableCubeVersion;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.cube.IMultiVersionCube;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.SimpleMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.postprocessing.PostProcessorInitializationException;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.impl.DrillthroughExecutor;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinTask;

/**
 * A version of a cube at an epoch: the versions of the dimensions and of the aggregate provider of its multi-version
 * cube, its measures, its session and, for a cube with a datastore, the facts it was built from.
 */
public class ActivePivotVersion implements IActivePivotVersion {

	protected final IEpoch epoch;
	protected final MultiVersionActivePivot mvPivot;
	protected final ActivePivotBase base;
	/** The datastore version whose facts the version holds, null if none. */
	protected final IDatastoreVersion datastoreVersion;
	/** The version of the multi-version cube, null if the cube has none. */
	protected final ISquashableCubeVersion cube;
	/** The version of the aggregate provider of the cube, null if the cube has none. */
	protected final IGlobalAggregateProviderVersion aggregateProvider;
	protected final List<? extends IDimension<? extends IHierarchy>> dimensions;
	/** The hierarchies of all the dimensions, each at the index of its ordinal. */
	protected final List<? extends IHierarchy> subCubeHierarchies;
	protected final ActivePivotSession session;
	protected final IMeasuresProvider measuresProvider;
	protected final ContinuousQueryHandlerRegistry handlerRegistry;
	/** The tasks that process the notification of this version and have not completed. */
	protected final Set<ForkJoinTask<?>> notificationActions = ConcurrentHashMap.newKeySet();

	public ActivePivotVersion(IEpoch epoch, MultiVersionActivePivot mvPivot) {
		this.epoch = epoch;
		this.mvPivot = mvPivot;
		this.base = mvPivot.getBase();
		this.datastoreVersion = base.factsVersion;
		final IMultiVersionCube mvCube = base.getCube();
		final List<IDimension<? extends IHierarchy>> versions = new ArrayList<>();
		if (mvCube != null) {
			for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension : mvCube.getDimensions()) {
				versions.add(dimension.getMostRecentVersion());
			}
		}
		this.dimensions = Collections.unmodifiableList(versions);
		this.cube = mvCube == null ? null : mvCube.getMostRecentVersion();
		this.aggregateProvider = mvCube == null || mvCube.getAggregateProvider() == null ? null : mvCube.getAggregateProvider().getMostRecentVersion();
		this.subCubeHierarchies = cube == null ? List.of() : cube.getHierarchies();
		this.session = createSession(mvPivot);
		try {
			this.measuresProvider = initializeMeasures();
		} catch (PostProcessorInitializationException e) {
			throw new QuartetRuntimeException("The measures of " + getId() + " at epoch " + epoch + " cannot be initialized", e);
		}
		this.handlerRegistry = new ContinuousQueryHandlerRegistry(MeasuresUtil.getMeasureMembers(subCubeHierarchies).values());
	}

	/** @return the measures of the measure hierarchy, each with its post-processor if any */
	protected SimpleMeasuresProvider initializeMeasures() throws PostProcessorInitializationException {
		final SimpleMeasuresProvider provider = new SimpleMeasuresProvider();
		final IMeasureHierarchy measureHierarchy = MeasuresUtil.getUnfilteredMeasureHierarchy(subCubeHierarchies);
		if (measureHierarchy != null) {
			MeasuresUtil.initMeasures(measureHierarchy.retrieveMembers(), this, provider, (measure, e) -> Boolean.FALSE);
		}
		return provider;
	}

	protected ActivePivotSession createSession(MultiVersionActivePivot mvPivot) {
		return new ActivePivotSession(this, mvPivot, null, cube);
	}

	public IActivePivotAggregatesRetriever createAggregatesRetriever(IMeasuresProvider measuresProvider, IContextSnapshot contextSnapshot) {
		return new ActivePivotAggregatesRetriever("Aggregates retriever", session, contextSnapshot, measuresProvider, false);
	}

	public IActivePivotAggregatesRetriever createContinuousAggregatesRetriever(IMeasuresProvider measuresProvider, IContextSnapshot snapshot, Object event) {
		return new ActivePivotAggregatesRetriever("Continuous aggregates retriever", session, snapshot, measuresProvider, true);
	}

	public IActivePivotAggregatesRetriever createAdditionalMeasuresContinuousAggregatesRetriever(String name,
			IActivePivotAggregatesRetriever sharedMeasuresRetriever, IMeasuresProvider measuresProvider, IContextSnapshot snapshot, Object event) {
		return new ActivePivotAggregatesRetriever(name, sharedMeasuresRetriever, session, snapshot, measuresProvider, true);
	}

	protected AggregatesCache<ICachedAggregates> doCreateAggregatesCache(IAggregatesCacheDescription cacheDescription, IAggregatesContinuousQueryEngine cqEngine) {
		return new AggregatesCache<>(MeasuresUtil.getMeasureMembers(getHierarchies()).values(), handlerRegistry.getHandlersDependencies(),
				cqEngine.getStreams(), cacheDescription, true);
	}

	/** @return an executor that returns the facts of this version under the locations */
	protected IDrillthroughExecutor createDrillthroughExecutor(IActivePivotSession session) {
		return new DrillthroughExecutor(session);
	}

	public ActivePivotBase getBase() {
		return base;
	}

	public ActivePivotSession getSession() {
		return session;
	}

	@Override
	public String getId() {
		return base.getId();
	}

	@Override
	public IActivePivotDescription getDescription() {
		return base.getDescription();
	}

	@Override
	public IActivePivotContext getContext() {
		return base.getContext();
	}

	@Override
	public IEpoch getEpoch() {
		return epoch;
	}

	@Override
	public long getEpochId() {
		return epoch.getId();
	}

	@Override
	public List<? extends IDimension<? extends IHierarchy>> getDimensions() {
		return dimensions;
	}

	@Override
	public List<? extends IHierarchy> getHierarchies() {
		return subCubeHierarchies;
	}

	@Override
	public IMeasuresProvider getMeasuresProvider() {
		return measuresProvider;
	}

	@Override
	public IGlobalAggregateProviderVersion getAggregateProvider() {
		return aggregateProvider;
	}

	public boolean isDistributed() {
		return false;
	}

	/** @return true if no axis hierarchy has a member on its deepest level (the ALL member alone does not count) */
	public boolean isEmpty() {
		for (IHierarchy hierarchy : subCubeHierarchies) {
			if (hierarchy instanceof IAxisHierarchy && !((IAxisHierarchy) hierarchy).retrieveMembers(hierarchy.getLevels().size() - 1).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** @return the facts the version was built from, null if the cube has no datastore */
	public IDatastoreVersion retrieveMatchingDatastore() {
		return datastoreVersion;
	}

	/** Records a task that processes the notification of this version. */
	public void addNotificationAction(ForkJoinTask<?> action) {
		notificationActions.add(action);
	}

	public void notificationActionCompleted(ForkJoinTask<?> action) {
		notificationActions.remove(action);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getId() + ", epoch " + getEpochId() + "]";
	}

	/** The continuous query handlers of the measures: the handler keys of each measure, by measure name. */
	protected static class ContinuousQueryHandlerRegistry {

		protected final Map<String, List<String>> handlersDependencies = new ConcurrentHashMap<>();

		protected ContinuousQueryHandlerRegistry(Iterable<? extends IMeasureMember> measures) {
			for (IMeasureMember measure : measures) {
				final List<String> keys = measure.getContinuousQueryHandlerKeys();
				handlersDependencies.put(measure.getName(), keys == null ? List.of() : List.copyOf(keys));
			}
		}

		public Map<String, List<String>> getHandlersDependencies() {
			return handlersDependencies;
		}
	}
}
