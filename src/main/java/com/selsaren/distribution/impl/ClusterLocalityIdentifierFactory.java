package com.selsaren.distribution.impl;

import com.selsaren.distribution.ILocalityIdentifier;
import com.selsaren.distribution.ILocalityIdentifierFactory;
import com.selsaren.messenger.message.impl.DistributedMessagesDescription;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * {@link ILocalityIdentifierFactory} plugin that creates {@link ILocalityIdentifier}
 * for the remote-distributed scenario.
 * <p>
 * The factory holds multiple {@link ILocalityIdentifierFactory} internally
 * and delegates operations to the underlying factory of the {@link DistributedApplication}
 * to which the data cube address is linked.
 */
public class ClusterLocalityIdentifierFactory implements ILocalityIdentifierFactory {

    /** Serial Version UID */
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(ClusterLocalityIdentifierFactory.class.getName());
    
    public static final String PLUGIN_KEY = "ACTIVEPIVOT_DISTRIBUTED";

    /** Application definitions. Can be null. */
    protected final List<? extends IQueryClusterDefinition.IDistributedApplicationDefinition> applicationDefinitions;
    /** Mapping 'applicationName' -> {@link DistributedApplication} */
    protected final Map<String, DistributedApplication> applicationsByName = new HashMap<>();

    /** Mapping 'distributedMemberAddress' -> {@link DistributedApplication} */
    protected final Map<String, DistributedApplication> membersAddressToApplication = new HashMap<>();
    /** Mapping {@link IMeasureMember} -> {@link DistributedApplication} */
    protected final Map<IMeasureMember, DistributedApplication> measuresToApplication = new HashMap<>();
    /**
     * Last known viewId, shared with every {@link DistributedApplication} created by this factory
     */
    protected final AtomicLong lastViewId = new AtomicLong(-1);

    public ClusterLocalityIdentifierFactory(List<? extends IQueryClusterDefinition.IDistributedApplicationDefinition> applicationDefinitions) {
        this.applicationDefinitions = applicationDefinitions;
    }

    public String getType() {
        return PLUGIN_KEY;
    }

    @Override
    public synchronized ILocalityIdentifier createIdentifier(long measuresVersion, Set<String> remoteMembers) {
        return new ClusterLocalityIdentifier(this, measuresVersion, remoteMembers);
    }

    @Override
    public synchronized void addNewDataCube(
            List<? extends IHierarchy> firstContribution,
            List<? extends DistributedMessagesDescription.HierarchyDescription> globalHierarchies,
            String dataCubeAddress,
            String applicationId,
            long viewVersion) {
        // With no contribution, only the shared view id is moved to viewVersion. No address is
        // registered, and an earlier registration of this address stays as it was.
        if (firstContribution == null || firstContribution.isEmpty()) {
            // No contributions, just invalidate.
            lastViewId.set(viewVersion);
            return;
        }

        // Register the address in its application, replacing any previous registration
        if (membersAddressToApplication.containsKey(dataCubeAddress)) {
            // This must run before addToApplication, which throws if the address is still mapped.
            // Re-adding an address can therefore move it to a different application.
            removeAddress(dataCubeAddress, globalHierarchies, viewVersion);
        }
        final DistributedApplication application = addToApplication(dataCubeAddress, applicationId);

        // Find the measure hierarchy from the contribution
        final IHierarchy h = firstContribution.get(0);
        // The measure hierarchy has to come first in the contribution list, or the call fails.
        if (!HierarchiesUtil.isMeasureHierarchy(h)) {
            throw new QuartetRuntimeException("The measure hierarchy was expected to be in the list of contributions: " + firstContribution);
        }

        // Measures are claimed before the delegate is fed. A non-native measure already owned by
        // another application aborts the call here.
        fillMeasuresLocationInCluster(dataCubeAddress, application, (IMeasureHierarchy) h);

        application.localityIdentifierFactory.addNewDataCube(
                firstContribution,
                globalHierarchies,
                dataCubeAddress,
                applicationId,
                viewVersion);

        // Propagate the global hierarchies to the other applications
        updateQueryHierarchies(application, globalHierarchies);
    }

    /**
     * The address must already be registered through addNewDataCube, since the lookup result is
     * used without a null check.
     */
    @Override
    public synchronized void validateAndContributeHierarchies(
            List<? extends IHierarchy> subsequentContribution,
            List<? extends IHierarchy> previousContribution,
            String dataCubeAddress,
            long viewVersion) {
        // Find the DistributedApplication associated to the remoteAddress
        final DistributedApplication application = membersAddressToApplication.get(dataCubeAddress);

        // Delegates to the ILocalityIdentifierFactory of the DistributedApplication
        application.localityIdentifierFactory.validateAndContributeHierarchies(
                subsequentContribution,
                previousContribution,
                dataCubeAddress,
                viewVersion);
    }

    @Override
    public synchronized void removeMembersFromCube(
            Set<String> removedNodes,
            List<? extends DistributedMessagesDescription.HierarchyDescription> globalHierarchies,
            long viewVersion,
            boolean fullyRemoved) {
        // Remove the member from their Application
        if (fullyRemoved) {
            // Each address is fully unregistered. This can drop its whole application, and an
            // unknown address throws.
            for (String removedNode : removedNodes) {
                removeAddress(removedNode, globalHierarchies, viewVersion);
            }
        } else {
            // The addresses stay mapped to their application. Each is passed to its own
            // application's factory one at a time.
            for (String removedNode : removedNodes) {
                final DistributedApplication application = membersAddressToApplication.get(removedNode);
                application.localityIdentifierFactory.removeMembersFromCube(Collections.singleton(
                        removedNode), globalHierarchies, viewVersion, fullyRemoved);
            }
        }

        // Propagate the global hierarchies to every application
        updateQueryHierarchies(null, globalHierarchies);
    }

    /**
     * Removes the address from the application map.
     * If it is the last address of an application, then the application and its measures mappings are removed.
     */
    protected void removeAddress(final String remoteAddress, List<? extends DistributedMessagesDescription.HierarchyDescription> globalHierarchies, long viewVersion) {
        // Remove the address
        final DistributedApplication application = membersAddressToApplication.remove(remoteAddress);
        if (application == null) {
            throw new QuartetRuntimeException("Trying to remove an unknown address: " + remoteAddress);
        }
        if (!application.addresses.remove(remoteAddress)) {
            throw new QuartetRuntimeException("Trying to remove an unknown address from application: " + application + " (address= " + remoteAddress);
        }

        // The last address is gone, so the application, its measure ownership and its name entry
        // all go. The view id of every remaining application's factory is then set to viewVersion.
        if (application.addresses.isEmpty()) {
            // The application no longer exists
            final String applicationId = application.name;
            applicationsByName.remove(applicationId);

            // Remove unnecessary measure->applications mappings
            for (final Iterator<DistributedApplication> it = measuresToApplication.values().iterator(); it.hasNext(); ) {
                final DistributedApplication sc = it.next();
                // DistributedApplication does not override equals, so this matches the very same
                // instance.
                if (sc.equals(application)) {
                    it.remove();
                }
            }

            // Invalidate all remaining applications
            applicationsByName.values().forEach(sc -> {
                ((LocalityIdentifierFactory) sc.localityIdentifierFactory).lastViewId.set(viewVersion);
            });
        } else {
            // The application is still here, so there is still a least one other address in the application.
            // -> remove the node from the data cube while not removing it from the application
            application.localityIdentifierFactory.removeMembersFromCube(Collections.singleton(remoteAddress), globalHierarchies, viewVersion, true);
        }
    }

    /**
     * A non-native measure may belong to one application only. Native measures are never recorded
     * and may appear in any number of applications. Re-adding a measure to its own application is
     * allowed.
     */
    protected void fillMeasuresLocationInCluster(String remoteAddress, DistributedApplication application, IMeasureHierarchy measureHierarchy) {
        for (final IMeasureMember measure : measureHierarchy.retrieveMembers()) {
            if (!isNativeMeasure(measure)) {
                final DistributedApplication currentApplication = measuresToApplication.get(measure);
                if (currentApplication != null && !currentApplication.equals(application)) {
                    throw new QuartetRuntimeException("The non-native measure " + measure + " already belongs to the following application: " + currentApplication + ". Cannot add it to application " + application + " for address " + remoteAddress);
                }
                measuresToApplication.put(measure, application);
            }
        }
    }

    /**
     * A measure counts as native only if it is an aggregated measure and its name is native.
     */
    protected boolean isNativeMeasure(IMeasureMember measure) {
        return measure instanceof IAggregatedMeasure && isNativeMeasure(measure.getName());
    }

    @Override
    public boolean isNativeMeasure(String measureId) {
        return ClusterLocalityIdentifier.isNativeMeasure(measureId);
    }

    protected DistributedApplication addToApplication(String address, String applicationId) {
        // An address may belong to one application at a time. Callers that re-register must remove
        // it first.
        if (membersAddressToApplication.containsKey(address)) {
            final DistributedApplication application = membersAddressToApplication.get(address);
            throw new QuartetRuntimeException("Member " + address + " belongs to two applications: " + application.name + " and " + applicationId);
        }
        DistributedApplication sCluster;
        // Retrieve the already created application
        sCluster = applicationsByName.get(applicationId);

        // If there is no known application, try to create one using the configuration information provided by the query cluster definition.
        if (sCluster == null) {
            // Definitions are optional. The first definition whose id matches supplies the
            // distributing fields.
            if (applicationDefinitions != null) {
                // Look for the application definition
                for (IQueryClusterDefinition.IDistributedApplicationDefinition def : applicationDefinitions) {
                    if (def.getApplicationId().equals(applicationId)) {
                        sCluster = new DistributedApplication(applicationId, def.getDistributingFields(), lastViewId);
                        break;
                    }
                }
            }
            // Applications with no definition are still created, just without distributing fields.
            if (sCluster == null) {
                LOGGER.info("Undefined application " + applicationId);
                sCluster = new DistributedApplication(applicationId, lastViewId);
            }
            applicationsByName.put(applicationId, sCluster);
        }

        // Add the member if new
        if (sCluster.addresses.add(address)) {
            membersAddressToApplication.put(address, sCluster);
        }
        return sCluster;
    }

    /**
     * Propagates the global hierarchies to every application other than
     * the given one.
     */
    protected void updateQueryHierarchies(
            DistributedApplication application,
            List<? extends DistributedMessagesDescription.HierarchyDescription> globalHierarchies) {

        applicationsByName.values().forEach(sc -> {
            // The comparison is by identity. Passing null propagates to every application.
            if (sc != application) {
                ((LocalityIdentifierFactory) sc.localityIdentifierFactory).updateGlobalHierachies(globalHierarchies);
            }
        });
    }

    /**
     * The internal map itself is returned, and the synchronized methods of this factory keep
     * changing it.
     */
    public Map<String, DistributedApplication> getMembersAddressToApplication() {
        return membersAddressToApplication;
    }

    /**
     * A distributed application that corresponds to a set of nodes name and a applicationId
     */
    public static class DistributedApplication {

        /** Application name */
        protected final String name;
        /** Addresses of the members of the application */
        protected final Set<String> addresses = new HashSet<>();
        /** From the {@link IQueryClusterDefinition.IDistributedApplicationDefinition}, list of fields used to select the data cube of a query */
        protected final List<String> distributingFields;
        /** Factory to which the operations of this application are delegated */
        protected final ILocalityIdentifierFactory localityIdentifierFactory;

        public DistributedApplication(String name, AtomicLong parentLastViewId) {
            this(name, null, parentLastViewId);
        }

        public DistributedApplication(String name, String distributingFields, AtomicLong parentLastViewId) {
            super();
            this.name = name;
            // The string is split on commas without trimming. For example, "a,b" gives [a, b], and
            // "a, b" gives [a, " b"]. The resulting list is fixed-size.
            if (distributingFields != null) {
                this.distributingFields = Arrays.asList(distributingFields.split(","));
            } else {
                this.distributingFields = null;
            }

            // Each application gets its own delegate from the "SIMPLE_IDENTIFIER" plugin. The
            // delegate is built from the name, the fields and the view-id counter passed in.
            IFactoryValue factoryValue = (IFactoryValue) Registry.getExtendedPlugin(ILocalityIdentifierFactory.class)
                    .valueOf(new Object[]{"SIMPLE_IDENTIFIER"});
            this.localityIdentifierFactory = (ILocalityIdentifierFactory) factoryValue.create(
                    new Object[]{this.name, this.distributingFields, parentLastViewId});
        }

        /**
         * @return the applicationId
         */
        public String getApplicationId() {
            return name;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append(getClass().getSimpleName()).append(" [name=").append(name).append(", addresses=").append(
                    addresses).append("]");
            return builder.toString();
        }

    }

}
