// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.impl;

import com.selsaren.agg.impl.AggregationFunction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.LeafAggregateProvider;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.impl.ActivePivotContext;
import com.syvirel.biz.pivot.cube.IMultiVersionCube;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.impl.MultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisHierarchyBase;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.AggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MultiVersionMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.PostProcessedMeasure;
import com.syvirel.biz.pivot.cube.provider.impl.HierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.definitions.impl.Field;
import com.syvirel.biz.pivot.definitions.impl.PostProcessorDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesContinuousQueryEngine;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.AAtomicAgent;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.types.IFactoryValue;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The base of a cube: its id, description, datastore, context, state and, once initialized, its multi-version cube.
 * A cube with a datastore (a data cube) has a measure dimension, then one dimension per hierarchy field of its
 * description, whose hierarchy has a level of type ALL then the level of the field; its aggregate provider sums the
 * measure fields per point of the facts.
 */
public class ActivePivotBase {

	/** The name of the measure dimension and of its hierarchy. */
	public static final String MEASURES = "Measures";
	/** The name of the level of type ALL that starts each hierarchy of a data cube. */
	public static final String ALL_LEVEL = "ALL";
	/** The measure that counts the facts. */
	public static final String CONTRIBUTORS_COUNT = LeafAggregateProvider.CONTRIBUTORS_COUNT;

	protected final String id;
	protected IActivePivotDescription description;
	protected final IFilteredDatastoreSelectionSession datastore;
	protected final AAtomicAgent.AtomicState status = new AAtomicAgent.AtomicState();
	protected MultiVersionActivePivot mvPivot;
	protected IActivePivotContext context;
	protected Properties properties;
	/** The multi-version cube, null before the initialization or if the cube has no dimension. */
	protected IMultiVersionCube cube;
	/** The datastore version whose facts the cube holds, null if none. */
	protected IDatastoreVersion factsVersion;

	public ActivePivotBase(String id, IActivePivotDescription description) {
		this(id, description, null);
	}

	/** @param datastore the facts of the cube, null if none */
	public ActivePivotBase(String id, IActivePivotDescription description, IFilteredDatastoreSelectionSession datastore) {
		this.id = id;
		this.description = description;
		this.datastore = datastore;
	}

	public String getId() {
		return id;
	}

	public IActivePivotDescription getDescription() {
		return description;
	}

	public IActivePivotContext getContext() {
		return context;
	}

	public IMultiVersionCube getCube() {
		return cube;
	}

	/** @return the facts of the cube, null if none */
	public IFilteredDatastoreSelectionSession getDatastore() {
		return datastore;
	}

	protected MultiVersionActivePivot getMvPivot() {
		return mvPivot;
	}

	public IAgent.State getStatus() {
		return status.getState();
	}

	/** Initializes the cube: its first version becomes the latest one. */
	public void init(Properties properties) throws AgentException {
		status.transitionState((from, to) -> {
			this.properties = properties;
			mvPivot.setLatest(doInit());
		}, IAgent.State.INIT, IAgent.State.NONE);
	}

	public void start() throws AgentException {
		if (status.getState() == IAgent.State.NONE) {
			init(properties);
		}
		status.transitionState((from, to) -> doStart(), IAgent.State.STARTED, IAgent.State.INIT);
	}

	public void pause() throws AgentException {
		status.transitionState((from, to) -> doPause(), IAgent.State.PAUSED, IAgent.State.STARTED);
	}

	public void resume() throws AgentException {
		status.transitionState((from, to) -> doResume(), IAgent.State.STARTED, IAgent.State.PAUSED);
	}

	public void stop() throws AgentException {
		status.transitionState((from, to) -> doStop(), IAgent.State.STOPPED, IAgent.State.NONE, IAgent.State.INIT, IAgent.State.STARTED,
				IAgent.State.PAUSED);
	}

	/**
	 * Creates the context on the first initialization, the multi-version dimensions and their cube, commits the facts
	 * the datastore already holds, and returns the first version.
	 */
	protected ActivePivotVersion doInit() throws AgentException {
		if (context == null) {
			context = createContext();
			mvPivot.drillthroughEngine = createRegisterDrillthroughEngine(mvPivot);
			mvPivot.aggregatesEngine = createRegisterAggregatesEngine(mvPivot);
		}
		final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions = new ArrayList<>();
		try {
			createDimensions(dimensions);
			if (!dimensions.isEmpty()) {
				initializeCube(dimensions);
			}
		} catch (QuartetException e) {
			throw new AgentException(e);
		}
		final IEpoch epoch = dimensions.isEmpty() ? initialEpoch() : dimensions.get(0).getMostRecentVersion().getEpoch();
		if (datastore != null && cube != null) {
			commitFacts(datastore.getMostRecentVersion(), 0, epoch);
		}
		return mvPivot.createVersion(epoch, null);
	}

	/** @return the epoch of the latest datastore version, the initial epoch without datastore */
	protected IEpoch initialEpoch() {
		return datastore == null ? Epoch.INITIAL_EPOCH : new Epoch(datastore.getMostRecentVersion().getEpochId());
	}

	protected void doStart() throws AgentException {
	}

	protected void doPause() throws AgentException {
	}

	protected void doResume() throws AgentException {
	}

	/** Rolls back the open transaction. */
	protected void doStop() throws AgentException {
		mvPivot.rollback();
	}

	/** @return the context registered under {@link #getContextPluginKey()}, else a plain one */
	protected IActivePivotContext createContext() {
		final IFactoryValue<IContext> factory = Registry.getExtendedPlugin(IContext.class).valueOf(String.valueOf(getContextPluginKey()));
		return factory == null ? new ActivePivotContext(mvPivot) : (IActivePivotContext) factory.create(mvPivot);
	}

	protected Object getContextPluginKey() {
		return "ActivePivot";
	}

	/** @return the continuous drillthrough engine registered as a transaction listener of the cube, null if none */
	protected IDrillthroughContinuousQueryEngine createRegisterDrillthroughEngine(MultiVersionActivePivot mvPivot) {
		return null;
	}

	/** @return the continuous aggregates engine of the cube, registered as a transaction listener of the cube */
	protected IAggregatesContinuousQueryEngine createRegisterAggregatesEngine(MultiVersionActivePivot mvPivot) {
		final AggregatesContinuousQueryEngine engine = new AggregatesContinuousQueryEngine(mvPivot);
		mvPivot.getListeners().add(engine);
		return engine;
	}

	/**
	 * Adds the measure dimension, then one dimension per hierarchy field of the description, if the cube has a datastore:
	 * its hierarchy has the level {@value #ALL_LEVEL} of type ALL (of a field of that name that no fact has), holding
	 * {@link HierarchiesUtil#ALL_MEMBER}, then the level of the field.
	 */
	protected void createDimensions(List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions) throws QuartetException {
		if (datastore == null) {
			return;
		}
		mvDimensions.add(createMeasureDimension());
		final IEpoch epoch = initialEpoch();
		int ordinal = 1;
		for (String field : description.getHierarchies()) {
			final IDimensionInfo dimensionInfo = new DimensionInfo(field, new Properties(), ordinal, Set.of(), true, IDimensionInfo.DimensionType.STANDARD);
			final IHierarchyInfo hierarchyInfo = new HierarchyInfo(field, new Properties(), ordinal, null, true, dimensionInfo);
			final ILevelInfo allLevelInfo = new LevelInfo(ALL_LEVEL, new Properties(), 0, new Field(new Property(ALL_LEVEL), Types.getTypeString(String.class), null),
					null, ILevelInfo.ClassificationType.ALL, null, new Properties(), hierarchyInfo);
			final ILevelInfo levelInfo = new LevelInfo(field, new Properties(), 1, getFields().get(field), null, null, null, new Properties(), hierarchyInfo);
			final FactAxisHierarchy hierarchy = new FactAxisHierarchy(new AxisHierarchyBase(hierarchyInfo, List.of(allLevelInfo, levelInfo)), epoch);
			mvDimensions.add(new MultiVersionDimension<>(List.of(hierarchy), dimensionInfo, epoch, 0));
			++ordinal;
		}
	}

	/** @return the fields of the facts, by name, of the type of their first non null value */
	protected Map<String, IField> getFields() {
		final Map<String, IField> fields = new LinkedHashMap<>();
		final List<String> names = datastore.getFields();
		final List<Object[]> records = datastore.getMostRecentVersion().getRecords();
		for (int f = 0; f < names.size(); ++f) {
			Class<?> type = null;
			for (int r = 0; r < records.size() && type == null; ++r) {
				type = records.get(r)[f] == null ? null : records.get(r)[f].getClass();
			}
			fields.put(names.get(f), new Field(new Property(names.get(f)), Types.getTypeString(type), null));
		}
		return fields;
	}

	/**
	 * Contributes the facts of the datastore version from a record index to the axis hierarchies and the aggregate
	 * provider of the cube, then commits them at the epoch: the cube now holds the facts of that version.
	 *
	 * @return the members the facts added, by version of their hierarchy
	 */
	protected Map<IHierarchy, List<? extends IMember>> commitFacts(IDatastoreVersion version, int from, IEpoch epoch) {
		final List<Object[]> records = version.getRecords();
		final List<Object[]> facts = records.subList(Math.min(from, records.size()), records.size());
		final List<String> fields = datastore.getFields();
		final List<FactAxisHierarchy> hierarchies = new ArrayList<>();
		for (IMultiVersionHierarchy hierarchy : cube.getHierarchies()) {
			if (hierarchy instanceof FactAxisHierarchy) {
				hierarchies.add((FactAxisHierarchy) hierarchy);
			}
		}
		final LeafAggregateProvider.PointCollector collector = ((LeafAggregateProvider.LeafTransaction) cube.getAggregateProvider()
				.getOrCreateTransaction()).getContributionCollector();
		for (Object[] fact : facts) {
			final Object[][] point = new Object[hierarchies.size()][];
			for (int h = 0; h < point.length; ++h) {
				point[h] = factPath(hierarchies.get(h).getLevels(), fact, fields);
				hierarchies.get(h).getOrCreateTransaction().contribute(point[h]);
			}
			final Map<String, Object> values = new HashMap<>();
			for (String measureField : description.getAggregatedMeasures()) {
				values.put(measureField + "." + AggregationFunction.SUM, fact[fields.indexOf(measureField)]);
			}
			collector.contribute(new Location(point), values);
		}
		final Map<FactAxisHierarchy, List<IMember>> added = new HashMap<>();
		for (FactAxisHierarchy hierarchy : hierarchies) {
			added.put(hierarchy, hierarchy.getOrCreateTransaction().getAddedMembers());
		}
		for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension : cube.getDimensions()) {
			dimension.commit(epoch);
		}
		cube.getAggregateProvider().commit(epoch);
		factsVersion = version;
		final Map<IHierarchy, List<? extends IMember>> result = new LinkedHashMap<>();
		added.forEach((hierarchy, members) -> {
			if (!members.isEmpty()) {
				result.put(hierarchy.getMostRecentVersion(), members);
			}
		});
		return result;
	}

	/** @return the path of a fact in a hierarchy of these levels: the ALL member on a level of type ALL, else the fact's value of the level's field */
	public static Object[] factPath(List<? extends ILevel> levels, Object[] fact, List<String> fields) {
		final Object[] path = new Object[levels.size()];
		for (int l = 0; l < path.length; ++l) {
			final ILevelInfo info = levels.get(l).getLevelInfo();
			path[l] = info.getClassificationType() == ILevelInfo.ClassificationType.ALL ? HierarchiesUtil.ALL_MEMBER
					: fact[fields.indexOf(info.getField().getProperty().getName())];
		}
		return path;
	}

	/** Rolls back the transactions of the hierarchies and of the aggregate provider of the cube. */
	protected void rollbackFacts() {
		if (cube != null) {
			for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension : cube.getDimensions()) {
				dimension.rollback();
			}
			cube.getAggregateProvider().getOrCreateTransaction().rollback();
		}
	}

	/** Builds the aggregate provider and the multi-version cube of these dimensions. */
	protected void initializeCube(List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions) throws QuartetException {
		final List<IMultiVersionHierarchy> hierarchies = new ArrayList<>();
		for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension : dimensions) {
			hierarchies.addAll(dimension.getHierarchies());
		}
		this.cube = createCube(dimensions, buildAggregateProvider(null, hierarchies, datastore == null ? Map.of() : getFields()));
	}

	/** @return a provider that sums the measures per point of the facts */
	protected IMultiVersionGlobalAggregateProvider buildAggregateProvider(IAggregateProviderDefinition definition, List<IMultiVersionHierarchy> hierarchies,
			Map<String, IField> fields) throws AgentException {
		final IMultiVersionGlobalAggregateProvider provider = new LeafAggregateProvider(new HierarchicalMapping(hierarchies), hierarchies,
				properties == null ? new Properties() : properties, hierarchies.get(0).getMostRecentVersion().getEpoch());
		provider.setContext(context);
		return provider;
	}

	/** @return the multi-version cube registered under {@link IMultiVersionCube}, at the epoch of the first dimension */
	protected IMultiVersionCube createCube(List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions,
			IMultiVersionGlobalAggregateProvider aggregateProvider) {
		final IEpoch epoch = mvDimensions.get(0).getMostRecentVersion().getEpoch();
		return Registry.create(IMultiVersionCube.class, id, mvDimensions, aggregateProvider, epoch);
	}

	/** @return the multi-version measure dimension, first dimension of ordinal 0, with the measures of the description */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected IMultiVersionDimension<? extends IMultiVersionHierarchy> createMeasureDimension() {
		final IDimensionInfo dimensionInfo = new DimensionInfo(MEASURES, new Properties(), 0, Set.of(), true, IDimensionInfo.DimensionType.MEASURE);
		final IHierarchyInfo hierarchyInfo = new HierarchyInfo(MEASURES, new Properties(), 0, null, true, dimensionInfo);
		return (IMultiVersionDimension) createMultiVersionMeasureDimension(hierarchyInfo, createMeasures(), dimensionInfo);
	}

	/** @return the count of the facts, the sum of each measure field of the description and its post-processed measures */
	protected List<IMeasureMember> createMeasures() {
		final List<IMeasureMember> measures = new ArrayList<>();
		measures.add(new AggregatedMeasure(CONTRIBUTORS_COUNT, null,
				new AggregationFunction(AggregationFunction.COUNT).createAggregation(null, JDBCType.BIGINT.getVendorTypeNumber()), JDBCType.BIGINT.getVendorTypeNumber()));
		for (String field : description.getAggregatedMeasures()) {
			final int dataType = JDBCType.DOUBLE.getVendorTypeNumber();
			measures.add(new AggregatedMeasure(field + "." + AggregationFunction.SUM, field,
					new AggregationFunction(AggregationFunction.SUM).createAggregation(field, dataType), dataType));
		}
		for (PostProcessorDescription pp : description.getPostProcessedMeasures()) {
			final PostProcessedMeasure<?> measure = new PostProcessedMeasure<>(pp.getName(), pp.getPluginKey(), null, null, true);
			measure.setProperties(pp.getProperties());
			measures.add(measure);
		}
		return measures;
	}

	protected IMultiVersionDimension<? extends IMeasureHierarchy> createMultiVersionMeasureDimension(IHierarchyInfo measureHierarchyInfo,
			Collection<? extends IMeasureMember> measureMembers, IDimensionInfo measureDimensionInfo) {
		final MultiVersionMeasureHierarchy hierarchy = new MultiVersionMeasureHierarchy(new MeasureHierarchy(measureHierarchyInfo, measureMembers), initialEpoch());
		return new MultiVersionDimension<>(List.of(hierarchy), measureDimensionInfo, initialEpoch(), 0);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
