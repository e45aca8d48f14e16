/*
 * Sets up a query node of a distributed pivot cluster. The constructor reads the distribution
 * properties (pause on merge failure, data replication, measure-group naming flags) and maps each
 * cluster application to its distributing fields. initDistribution creates the messenger, the
 * locality identifier factory and the distributed agents, with the hierarchy manager always
 * registered first, and then initializes the messenger. Cube building is narrowed: only the
 * measure dimension is built locally, the axis hooks return null, and the aggregate provider uses
 * a distributed partitioning. updateCubeIfNecessary rebuilds the cube when the schema changes and
 * refreshes the location translator factories on every call, while pausing swaps in a fresh base
 * that shares this base's pivot, context and properties.
 */
package com.selsaren.pivot.impl;

import com.selsaren.distribution.IDistributedActivePivot;
import com.selsaren.distribution.IDistributedActivePivotContext;
import com.selsaren.distribution.ILocalityIdentifierFactory;
import com.selsaren.distribution.ILocationTranslatorFactory;
import com.selsaren.distribution.impl.ClusterLocationTranslatorFactory;
import com.selsaren.distribution.impl.DistributedHierarchyManager;
import com.selsaren.distribution.impl.DistributedPartitioning;
import com.selsaren.distribution.impl.MessengerUtil;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.IDistributedAgent;
import com.selsaren.messenger.IDistributedHierarchyManager;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.hierarchy.measures.impl.MultiVersionDistributedMeasureDimension;
import com.selsaren.pivot.cube.hierarchy.measures.impl.MultiVersionDistributedMeasureHierarchy;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.ADistributedAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderBase;
import com.selsaren.query.impl.DistributedDrillthroughContinuousQueryEngine;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.cube.IMultiVersionCube;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDistributedDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionDistributedHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.MultiVersionDistributedAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionDistributedMeasureHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.HierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.definitions.IMessengerDefinition;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQueryEngine;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of a distributed ActivePivot acting as a query node of a cluster.
 *
 * @see DistributedHierarchyManager
 */
public class DistributedActivePivotBase extends
    ADistributedActivePivotBase {

    /** Distribution Logger */
    private static final Logger DIST_LOGGER = MessagesDistribution.getLogger(DistributedActivePivotBase.class);

    /**
     * {@link DistributedActivePivotBase#getDistributedProperties()}
     */
    protected final Properties distributionProperties;

    /**
     * Location translator factories, retrieved per data cube address.
     */
    protected final ClusterLocationTranslatorFactory locationTranslatorFactories;

    /**
     * The distribution description of this instance.
     */
    protected final IDistributedActivePivotInstanceDescription distributionDescription;

    /**
     * See {@link DistributedActivePivotBase#getPauseOnFailureValue()}
     */
    protected final boolean pauseOnFailure;

    /**
     * See {@link DistributedActivePivotBase#getDataReplicationPolicy()}
     */
    protected final IDistributedActivePivot.DataReplication dataReplicationPolicy;

    /**
     * See {@link DistributedActivePivotBase#useApplicationMeasureGroups()}
     */
    protected final boolean useApplicationMeasureGroups;

    /**
     * See {@link DistributedActivePivotBase#useApplicationMeasureNames()}
     */
    protected final boolean useApplicationMeasureNames;

    /**
     * See {@link DistributedActivePivotBase#getDistributedApplicationInformations()}
     */
    protected final Map<String, List<String>> distributedApplicationInformations;

    /**
     * See {@link DistributedActivePivotBase#getDistributedHierarchyManager()}
     */
    protected IDistributedHierarchyManager distributedHierarchyManager;

    /**
     * See {@link DistributedActivePivotBase#getLocalityIdentifierFactory()}
     */
    protected ILocalityIdentifierFactory localityIdentifierFactory;

    /**
     * See {@link DistributedActivePivotBase#useApplicationMeasureGroupsSuffix()}
     */
    protected boolean useApplicationMeasureGroupsSuffix;

    /**
     * @param distributionDescription the distribution description of this instance
     * @param state the initial state
     */
    public DistributedActivePivotBase(IDistributedActivePivotInstanceDescription distributionDescription, IAgent.State state) {
        // Builds every field through the single-argument constructor, then overrides the inherited
        // status. createNewBase relies on this to produce a base that starts in PAUSED.
        this(distributionDescription);

        // Runs after all fields are assigned, so the chosen state is the last thing set on the new
        // instance.
        status.setState(state);
    }

    /**
     * @param distributionDescription the distribution description of this instance
     */
    public DistributedActivePivotBase(IDistributedActivePivotInstanceDescription distributionDescription) {
        // Hands the id and pivot description to the superclass. The last two arguments are passed
        // as null.
        super(distributionDescription.getId(), distributionDescription.getDistributedActivePivotDescription(), null,
                null);

        // All later parsing reads this one Properties object. A null value here would fail with a
        // NullPointerException at the first getProperty call below.
        this.distributionProperties = distributionDescription.getProperties();

        final String pauseOnMergeFailure = this.distributionProperties.getProperty("pauseOnMergeFailure", "false");
        // Boolean.valueOf(String) is true only for "true", ignoring case. Any other text, such as
        // "yes" or "1", gives false.
        this.pauseOnFailure = Boolean.valueOf(pauseOnMergeFailure);
        // The replication policy is computed once, in parseDataReplicationProperty, and kept for
        // the life of this base.
        this.dataReplicationPolicy = parseDataReplicationProperty(this.distributionProperties);

        // Parse applicationMeasureGroups
        final String applicationMeasureGroups = this.distributionProperties.getProperty("applicationMeasureGroups",
                "true");
        // The default is "true", so application measure groups are on unless the property
        // explicitly says otherwise.
        this.useApplicationMeasureGroups = Boolean.parseBoolean(applicationMeasureGroups);

        // Parse useApplicationMeasureNames
        final String applicationMeasureNames = this.distributionProperties.getProperty("useApplicationMeasureNames",
                "false");
        this.useApplicationMeasureNames = Boolean.parseBoolean(applicationMeasureNames);

        // Parse useApplicationMeasureGroupsSuffix
        final String polymorphicMeasureGroupsSuffix = this.distributionProperties.getProperty(
                "useApplicationMeasureGroupsSuffix",
                "false");
        this.useApplicationMeasureGroupsSuffix = Boolean.parseBoolean(polymorphicMeasureGroupsSuffix);

        // With applicationMeasureGroups=true and useApplicationMeasureGroupsSuffix=true, a warning
        // is logged and the suffix flag is forced to false. This is why that field is not final.
        if (this.useApplicationMeasureGroups && this.useApplicationMeasureGroupsSuffix) {
            DIST_LOGGER
                    .log(Level.WARNING,
                            "Incompatible properties: applicationMeasureGroups takes precendence over useApplicationMeasureGroupsSuffix.");
            this.useApplicationMeasureGroupsSuffix = false;
        }

        this.distributionDescription = distributionDescription;

        // Collects, per application id, the list of distributing field names read from the cluster
        // definition.
        final Map<String, List<String>> informations = new HashMap<String, List<String>>();
        for (final IQueryClusterDefinition.IDistributedApplicationDefinition app : this.distributionDescription
                .getClusterDefinition()
                .getApplications()) {
            final String appId = app.getApplicationId();
            final String distributingFields = app.getDistributingFields();
            if (distributingFields != null) {
                // The split does not trim. For example, "book, desk" gives "book" and " desk".
                // Arrays.asList returns a fixed-size list, and a repeated application id
                // overwrites the earlier entry.
                informations.put(appId, Arrays.asList(distributingFields.split(",")));
            } else {
                // A null value still records the id, so the map's size counts every application.
                // recreateCube depends on that count.
                informations.put(appId, null); // keep track of all applications IDs.
            }
        }
        // Wrapped as unmodifiable, and the getter returns this same view.
        this.distributedApplicationInformations = Collections.unmodifiableMap(informations);

        // Stored in the inherited description field. getDescription casts it back to
        // IDistributedActivePivotDescription.
        this.description = distributionDescription
                .getDistributedActivePivotDescription();

        // Starts empty. The factories are filled by updateCubeIfNecessary after each merge.
        this.locationTranslatorFactories = new ClusterLocationTranslatorFactory();
    }

    /**
     * Maps each application id to its distributing field names, or to null when the application
     * declares none.
     */
    public Map<String, List<String>> getDistributedApplicationInformations() {
        return this.distributedApplicationInformations;
    }

    @Override
    public IDistributedActivePivotContext getContext() {
        // The inherited context must be an IDistributedActivePivotContext, otherwise the cast
        // throws ClassCastException.
        return (IDistributedActivePivotContext) this.context;
    }

    protected Object getContextPluginKey() {
        return "DistributedActivePivot";
    }

    protected IMultiVersionGlobalAggregateProvider buildAggregateProvider(
            IAggregateProviderDefinition definition,
            List<IMultiVersionHierarchy> hierarchies,
            Map<String, IField> map) throws AgentException {
        // Treats the first hierarchy as the measure hierarchy, so an empty list throws
        // IndexOutOfBoundsException. Its most recent version's epoch becomes the provider's
        // starting epoch.
        final IMultiVersionHierarchy measureHierarchy = hierarchies.get(0);
        final IEpoch latestEpoch = measureHierarchy.getMostRecentVersion().getEpoch();

        // A single mapping is built over the full hierarchy list and shared by the provider and
        // its base.
        final IHierarchicalMapping hierarchicalMapping = new HierarchicalMapping(hierarchies);
        final IMultiVersionGlobalAggregateProvider provider = new ADistributedAggregateProvider(hierarchicalMapping, hierarchies, null, latestEpoch) {
            private static final long serialVersionUID = 1L;

            // Compression does nothing here, whatever destroyOnly is.
            public void compress(boolean destroyOnly) {
                // Disabled
            };

            /**
             * Creates a base whose partitioning is a {@link DistributedPartitioning}.
             */
            @Override
            protected AGlobalAggregateProviderBase createBase(
                    IHierarchicalMapping mapping,
                    List<? extends IMultiVersionHierarchy> mvHierarchies,
                    Properties properties) {

                // The returned base reports the type ACTIVEPIVOT_DISTRIBUTED and exposes a
                // distributed partitioning in place of the default one.
                return new AGlobalAggregateProviderBase(mapping, hierarchies, properties) {
                    private static final long serialVersionUID = 1L;

                    // Created once per base instance and returned unchanged by every
                    // getPartitioning call.
                    protected final IPartitioning partitioning = new DistributedPartitioning();

                    public String getType() {
                        return "ACTIVEPIVOT_DISTRIBUTED";
                    }

                    public IPartitioning getPartitioning() {
                        return this.partitioning;
                    }
                };
            }
        };
        // The provider receives this pivot's context before it is handed back to the caller.
        provider.setContext(this.context);
        return provider;
    }

    @Override
    protected DistributedActivePivotVersion doInit() throws AgentException {
        // The description is validated, with this pivot's id as argument, before any superclass
        // initialization runs.
        this.distributionDescription.validate(new Object[]{ this.getId() });
        // The cast assumes the superclass initialization produced a DistributedActivePivotVersion.
        return (DistributedActivePivotVersion) super.doInit();
    }

    /**
     * @param dataCubeAddressStr the address of the data cube
     * @return the location translator factory for that data cube
     */
    public ILocationTranslatorFactory getLocationTranslatorFactory(String dataCubeAddressStr) {
        // Looks up the factory by the data cube address string. Results reflect the factories as
        // last set by updateCubeIfNecessary.
        return this.locationTranslatorFactories.getLocationTranslatorFactory(dataCubeAddressStr);
    }

    public ILocalityIdentifierFactory getLocalityIdentifierFactory() {
        // Null until initDistribution has run createLocalityIdentifierFactory.
        return this.localityIdentifierFactory;
    }

    public IDistributedHierarchyManager getDistributedHierarchyManager() {
        // Null until initializeDistributedAgents assigns it.
        return this.distributedHierarchyManager;
    }

    @Override
    public IDistributedMessenger<IActivePivotSession> getMessenger() {
        // Null until initDistribution has created the messenger.
        return this.messenger;
    }

    public IDistributedActivePivotDescription getDescription() {
        return (IDistributedActivePivotDescription) this.description;
    }

    public Properties getDistributedProperties() {
        return this.distributionProperties;
    }

    public IDistributedActivePivot.DataReplication getDataReplicationPolicy() {
        return this.dataReplicationPolicy;
    }

    public boolean useApplicationMeasureGroups() {
        return this.useApplicationMeasureGroups;
    }

    public boolean useApplicationMeasureNames() {
        return this.useApplicationMeasureNames;
    }

    public boolean useApplicationMeasureGroupsSuffix() {
        return this.useApplicationMeasureGroupsSuffix;
    }

    @Override
    protected MultiVersionDistributedActivePivot getMvPivot() {
        // The inherited pivot must be a MultiVersionDistributedActivePivot for this cast to
        // succeed.
        return (MultiVersionDistributedActivePivot) this.mvPivot;
    }

    public boolean getPauseOnFailureValue() {
        return this.pauseOnFailure;
    }

    @Override
    protected void initDistribution() {
        // Makes the method idempotent: once a messenger exists, a second call returns without
        // recreating the messenger, the factory or the agents.
        if (this.messenger != null) {
            return;
        }
        // The messenger is created as a QUERY node, bound to the multiversion pivot and to the
        // cluster definition.
        this.messenger = MessengerUtil.<IActivePivotSession> createMessenger(this.mvPivot, IAddress.NodeType.QUERY, this.distributionDescription.getClusterDefinition());
        // The locality identifier factory is created before the agents, so it is already set when
        // they are registered.
        this.localityIdentifierFactory = createLocalityIdentifierFactory();

        // Must run before the message context is configured, because it assigns
        // distributedHierarchyManager. Otherwise setMessageContext would receive null.
        initializeDistributedAgents(this.distributionDescription
                .getClusterDefinition()
                .getMessengerDefinition());

        // Configuring the messenger
        this.messenger.setMessageContext(IDistributedHierarchyManager.class, this.distributedHierarchyManager);

        // Initialize the messenger
        try {
            // Initialized with the messenger definition's own properties. An AgentException is
            // rethrown as an unchecked QuartetRuntimeException naming the messenger.
            this.messenger.init(this.distributionDescription
                    .getClusterDefinition()
                    .getMessengerDefinition()
                    .getProperties());
        } catch (AgentException e) {
            throw new QuartetRuntimeException("Issue during messenger initialization (messenger=" + this.messenger + ")", e);
        }
    }

    /**
     * Initializes the distributed agents of the messenger from its configuration.
     * @param messengerDefinition the messenger definition holding the "agents" property
     */
    protected void initializeDistributedAgents(IMessengerDefinition messengerDefinition) {

        // Initialize the agents

        // The hierarchy manager is always registered
        this.distributedHierarchyManager = new DistributedHierarchyManager(getMvPivot(), this.distributionProperties);
        // The hierarchy manager is registered before any configured agent, so it is always first.
        registerDistributedAgent(this.distributedHierarchyManager);

        // Register the additional agents listed, comma separated, in the "agents" property
        final Properties properties = messengerDefinition.getProperties();
        // When the properties are null or have no "agents" key, only the hierarchy manager is
        // registered.
        if (properties != null && properties.get("agents") != null) {
            final String agentsProp = properties.getProperty("agents");
            // For example, "a, b" splits into "a" and " b", which the trim below turns into the
            // keys "a" and "b".
            final String[] agentKeys = agentsProp.split(",");

            for (int i = 0; i < agentKeys.length; i++) {

                final String agentKey = agentKeys[i].trim();
                // The plugin is fetched from the Registry on every iteration.
                final IExtendedPlugin<IDistributedAgent> extendedPlugin = Registry.<IDistributedAgent> getExtendedPlugin(IDistributedAgent.class);
                final IFactoryValue<IDistributedAgent> value = extendedPlugin.valueOf(new Object[]{ agentKey });

                // An unknown key stops the loop with a QuartetRuntimeException. Agents registered
                // earlier in the list stay registered.
                if (value == null) {
                    throw new QuartetRuntimeException("Cannot find the " + IExtendedPluginValue.class + " with key "
                            + agentKey);
                }

                // Each configured agent is created from the same two arguments the hierarchy
                // manager receives: the pivot and the distribution properties.
                final IDistributedAgent agent = value.create(new Object[]{ getMvPivot(),
                        this.distributionProperties });
                registerDistributedAgent(agent);
            }
        }
    }

    /**
     * @return a new {@link ILocalityIdentifierFactory} from the plugin key found in the distribution properties
     */
    protected ILocalityIdentifierFactory createLocalityIdentifierFactory() {
        final IExtendedPlugin<ILocalityIdentifierFactory> plugin = Registry.getExtendedPlugin(ILocalityIdentifierFactory.class);

        // Default locality identifier
        String localityIdentiferKey = "ACTIVEPIVOT_DISTRIBUTED";

        // Try to detect if there's a special key for a specific locality identifier
        final Properties props = this.distributionDescription.getProperties();
        // The plugin key defaults to ACTIVEPIVOT_DISTRIBUTED unless the description's properties
        // set localityIdentifierFactoryPluginKey.
        if (props != null) {
            final String property = props
                    .getProperty("localityIdentifierFactoryPluginKey");
            if (property != null) {
                localityIdentiferKey = property;
            }
        }
        // The chosen factory plugin is given the cluster's application definitions to build from.
        return plugin.valueOf(new Object[]{ localityIdentiferKey })
                .create(new Object[]{ this.distributionDescription.getClusterDefinition().getApplications() });
    }

    protected void recreateCube(List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions)
            throws QuartetException {
        // With exactly one application, the merged dimensions are used as given. With two or more,
        // they are sorted and cloned with globally consistent ordinals first.
        this.initializeCube(1 == this.distributedApplicationInformations.size() ? dimensions
                : sortAndCloneDimensions(dimensions));
    }

    /**
     * Sort the dimensions and fix ordinals so that they are correct at a global level. The first dimension (the
     * measure dimension) stays first, the others are sorted by name.
     *
     * @param mergedDimensions
     *            the dimensions to be sorted
     * @return Sorted dimensions with correct ordinals
     */
    protected List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> sortAndCloneDimensions(List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mergedDimensions) {
        // The list of clones is sized to the number of input dimensions.
        final int numDimensions = mergedDimensions.size();
        final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> sortedClones = new ArrayList<IMultiVersionDimension<? extends IMultiVersionHierarchy>>(numDimensions);

        // Place the measure dimension first
        final IMultiVersionDimension<? extends IMultiVersionHierarchy> measureDimension = mergedDimensions.get(0);
        // Sorts the caller's list in place, so the caller sees the new order. The measure
        // dimension is captured beforehand and compared by identity.
        Collections.sort(mergedDimensions, new Comparator<IMultiVersionDimension<? extends IMultiVersionHierarchy>>() {
            @Override
            public int compare(
                    IMultiVersionDimension<? extends IMultiVersionHierarchy> o1,
                    IMultiVersionDimension<? extends IMultiVersionHierarchy> o2) {
                if (o1 == o2) {
                    return 0;
                } else if (o1 == measureDimension) {
                    return -1; // o2 comes after
                } else if (o2 == measureDimension) {
                    return 1; // o1 comes after
                } else {
                    // Non-measure dimensions are ordered by name. Collections.sort is stable, so
                    // dimensions with equal names keep their relative order.
                    return o1.getDimensionInfo().getName().compareTo(o2.getDimensionInfo().getName());
                }
            }
        });

        // Re-ordinal
        int hierOrdinal = 0;
        // Example: measure (1 hierarchy), "Book" (2), "Ccy" (1) get dimension ordinals 0, 1, 2 and
        // first-hierarchy ordinals 0, 1, 3.
        int dimOrdinal = 0;
        for (final IMultiVersionDimension<? extends IMultiVersionHierarchy> mergedDimension : mergedDimensions) {
            // Every merged dimension must be an IMultiVersionDistributedDimension, otherwise this
            // cast throws ClassCastException.
            final IMultiVersionDistributedDimension<? extends IMultiVersionDistributedHierarchy> clonedDim = ((IMultiVersionDistributedDimension) mergedDimension).cloneWithOrdinal(
                    dimOrdinal,
                    hierOrdinal);
            sortedClones.add(clonedDim);
            ++dimOrdinal;
            // Advancing by this dimension's hierarchy count keeps hierarchy ordinals contiguous
            // across dimensions.
            hierOrdinal += mergedDimension.getHierarchies().size();
        }

        return sortedClones;
    }

    protected IMultiVersionCube createCube(
        List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions,
        IMultiVersionGlobalAggregateProvider aggregateProvider) {
        // The cube's epoch is taken from the first dimension's most recent version, so the list
        // must not be empty.
        final IEpoch epoch = mvDimensions.get(0).getMostRecentVersion().getEpoch();
        // The cube is built through the Registry from this pivot's id, the dimensions, the
        // provider and that epoch.
        return Registry.<IMultiVersionCube> create(IMultiVersionCube.class, this.id, mvDimensions, aggregateProvider,
                epoch);
    }

    protected IMultiVersionDimension<? extends IMeasureHierarchy> createMultiVersionMeasureDimension(
            IHierarchyInfo measureHierarchyInfo, Collection<? extends IMeasureMember> measureMembers,
            IDimensionInfo measureDimensionInfo) {

        // The measure dimension wraps exactly one distributed measure hierarchy built from the
        // given members.
        final IMultiVersionDistributedMeasureHierarchy mvdmh = new MultiVersionDistributedMeasureHierarchy(
                measureHierarchyInfo,
                measureMembers);
        return new MultiVersionDistributedMeasureDimension(Collections.<IMultiVersionDistributedMeasureHierarchy> singletonList(mvdmh),
                measureDimensionInfo);
    }

    /**
     * Only the measure dimension is added. The other dimensions reach the cube through
     * recreateCube.
     */
    protected void createDimensions(List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions) throws QuartetException {
        // only the measure dimension is created here.
        mvDimensions.add(createMeasureDimension());
    }

    /**
     * Always returns null, so no axis hierarchy is built from the description.
     */
    protected IMultiVersionAxisHierarchy createAxisHierarchy(
            IAxisHierarchyDescription axisHierarchyDescription,
            IDimensionInfo dimensionInfo,
            int ordinal) throws QuartetException {
        // no hierarchy is created here.
        return null;
    }

    /**
     * Always returns null, so no axis dimension is built locally.
     */
    protected IMultiVersionDimension<? extends IMultiVersionHierarchy> createAxisDimension(List<IMultiVersionAxisHierarchy> hierarchies, IDimensionInfo dimensionInfo,
            int defaultHierarchyIdx) {
        // no dimension is created here.
        return null;
    }

    protected IDrillthroughContinuousQueryEngine createRegisterDrillthroughEngine(MultiVersionActivePivot mvPivot) {
        // The engine is added to the pivot's listeners before it is returned.
        final DistributedDrillthroughContinuousQueryEngine distributed = new DistributedDrillthroughContinuousQueryEngine(mvPivot);
        mvPivot.getListeners().add(distributed);
        return distributed;
    }

    @Override
    protected void startMessenger() throws AgentException {
        // autoStart defaults to true, so the messenger starts unless the messenger definition
        // turns it off.
        if (MessengerUtil.getPropertyValue(this.distributionDescription.getClusterDefinition()
                .getMessengerDefinition(), "autoStart", true)) {
            this.messenger.start();
        }
    }

    /**
     * Injects the {@link IHierarchicalMapping} into the {@link MultiVersionDistributedAxisHierarchy distributed axis
     * hierarchies}.
     *
     * @param hierarchies the hierarchies to update
     * @param mapping the mapping to inject
     */
    protected void injectHierarchicalMappingInHierarchies(List<IMultiVersionHierarchy> hierarchies,
            IHierarchicalMapping mapping) {
        // Hierarchies that are not MultiVersionDistributedAxisHierarchy instances are left
        // untouched.
        for (IMultiVersionHierarchy hier : hierarchies) {
            if (hier instanceof MultiVersionDistributedAxisHierarchy) {
                ((MultiVersionDistributedAxisHierarchy) hier).getBase().setHierarchicalMapping(mapping);
            }
        }
    }

    /**
     * Pauses the MultiVersionDistributedActivePivot.
     *
     * @exception AgentException
     */
    protected void doPause() throws AgentException {
        // Stops this base before the replacement base is created and installed.
        this.doStop();
        // Create a new uninitialized base in the paused state
        final DistributedActivePivotBase newBase = createNewBase(IAgent.State.PAUSED);
        // The new base shares this base's pivot, context and properties, so setAndInitBase
        // initializes it against the same pivot.
        newBase.mvPivot = this.mvPivot;
        newBase.context = this.context;
        newBase.properties = this.properties;
        // Initialize the new base associated to the same pivot
        getMvPivot().setAndInitBase(newBase);
    }

    /**
     * Stops the messenger.
     */
    @Override
    protected void stopMessenger() throws AgentException {
        this.messenger.stop();
    }

    /**
     * Resumes the MultiVersionActivePivot.
     *
     * @exception AgentException
     *                if an exception occurred during resuming phase.
     */
    protected void doResume() throws AgentException {
        // After doStart, the messenger is started only if it is not already STARTED, for example
        // when autoStart was false.
        this.doStart();
        // Start messenger if not running after DOStart
        if (this.messenger.getStatus() != IAgent.State.STARTED) {
            this.messenger.start();
        }
    }

    /**
     * Pauses this instance.<br>
     * Works only if this instance is started.
     *
     * @exception AgentException
     *                if this instance is not started, or an error occurred while pausing.
     */
    public void pause() throws AgentException {
        // The state check and change are left to status.transitionState, which runs doPause with
        // STOPPED and STARTED as its state arguments.
        status.transitionState(new IAgent.ITransition() {
            public void run(IAgent.State from, IAgent.State to) throws AgentException {
                doPause();
            }
        }, IAgent.State.STOPPED, IAgent.State.STARTED);
    }

    /**
     * Resumes the ActivePivot.
     *
     * @exception AgentException
     *                if the activePivot is not paused, or if an exception occurred during resuming phase.
     */
    public void resume() throws AgentException {
        // Same mechanism as pause, running doResume with STARTED and PAUSED as the state
        // arguments.
        status.transitionState(new IAgent.ITransition() {
            public void run(IAgent.State from, IAgent.State to) throws AgentException {
                doResume();
            }
        }, IAgent.State.STARTED, IAgent.State.PAUSED);
    }

    protected DistributedActivePivotBase createNewBase(IAgent.State state) {
        // Reuses this base's distribution description. doPause calls this with PAUSED.
        return new DistributedActivePivotBase(this.distributionDescription, state);
    }

    /**
     * Refresh the {@link MultiVersionActivePivot cube} if necessary.
     *
     * @param mergedDimensions
     * @param schemaChanged
     * @throws QuartetException
     */
    protected void updateCubeIfNecessary(
            List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mergedDimensions,
            boolean schemaChanged) throws QuartetException {

        // The cube is rebuilt only when the schema changed. The location translator factories are
        // reset after every call, from the current cube's dimensions and the replication policy.
        if (schemaChanged) {
            recreateCube(mergedDimensions);
            DIST_LOGGER.log(
                    Level.INFO,
                    "[" + this.messenger.getAddressAsString() + " - " + this.getId()
                            + "] Schema changed.");
        }

        // Reset factories at each merge
        this.locationTranslatorFactories.updateFactories(this.cube.getDimensions(), getDataReplicationPolicy());
    }

    protected IDistributedActivePivot.DataReplication parseDataReplicationProperty(
            Properties distributionProps) {
        // Parse DataReplicationPolicy property
        final String dataReplicationStr = distributionProps.getProperty("dataReplication", "true");
        // "true" in any case gives REPLICATE. Otherwise the value must exactly match an enum
        // constant name. For example, "false" matches none and gives NO_REPLICATION.
        if (Boolean.parseBoolean(dataReplicationStr)) {
            // "true" means full replication
            return IDistributedActivePivot.DataReplication.REPLICATE;
        } else {
            try {
                return Enum.valueOf(
                        IDistributedActivePivot.DataReplication.class,
                        dataReplicationStr);
            } catch (final IllegalArgumentException e) {
                return IDistributedActivePivot.DataReplication.NO_REPLICATION;
            }
        }
    }

    @Override
    public String toString() {
        // Renders as, for example, "Distributed ActivePivot [pivotId]".
        return "Distributed ActivePivot [" + this.id + "]";
    }
}
