package com.selsaren.distribution.impl;

import com.selsaren.distribution.IDistributedActivePivot;
import com.selsaren.distribution.ILocationTranslatorFactory;
import com.selsaren.messenger.message.impl.DistributedMessagesDescription;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory class that handles the creation of location translator factories.
 * This class keeps track of the local hierarchies of each data cube address
 * in order to recreate the translator factories when the global hierarchies change.
 *
 */
public class ClusterLocationTranslatorFactory {

    protected final Map<String, ILocationTranslatorFactory> translatorFactories = new ConcurrentHashMap<>();
    protected final Map<String, List<? extends DistributedMessagesDescription.HierarchyDescription>> hierarchiesDescriptions = new ConcurrentHashMap<>();

    /**
     * Creates the {@link ILocationTranslatorFactory} linked to this
     * datacube address.
     *
     * @param dataCubeAddress address of the datacube from which the location
     * will come
     * @param firstContributions first contributing hierarchies from this
     * address.
     * @param globalHierarchies the global hierarchies
     * @param dataReplication the replication used to join with the cluster
     */
    public synchronized void createFactory(
            String dataCubeAddress,
            List<? extends DistributedMessagesDescription.HierarchyDescription> firstContributions,
            List<? extends DistributedMessagesDescription.HierarchyDescription> globalHierarchies,
            IDistributedActivePivot.DataReplication dataReplication) {
        hierarchiesDescriptions.put(dataCubeAddress, firstContributions);
        translatorFactories.put(
                dataCubeAddress,
                new LocationTranslatorFactory(firstContributions, globalHierarchies, dataReplication));
    }

    public synchronized void updateFactories(
            List<? extends IMultiVersionDimension<? extends IHierarchy>> globalDimensions,
            IDistributedActivePivot.DataReplication dataReplication) {
        List<? extends DistributedMessagesDescription.HierarchyDescription> globalDescriptions = DistributedMessagesDescription.toMultiVersionHierarchiesDescriptions(globalDimensions);
        for (Map.Entry<String, ILocationTranslatorFactory> entry : translatorFactories.entrySet()) {
            List<? extends DistributedMessagesDescription.HierarchyDescription> localDescriptions = hierarchiesDescriptions.get(entry.getKey());
            entry.setValue(new LocationTranslatorFactory(localDescriptions, globalDescriptions, dataReplication));
        }
    }

    /**
     * Removes an entry of the datacube provided with its address
     *
     * @param dataCubeAddress
     */
    public synchronized void deleteFactory(String dataCubeAddress) {
        hierarchiesDescriptions.remove(dataCubeAddress);
        translatorFactories.remove(dataCubeAddress);
    }

    public ILocationTranslatorFactory getLocationTranslatorFactory(String dataCubeAddress) {
        final ILocationTranslatorFactory factory = translatorFactories.get(dataCubeAddress);
        if (factory == null) {
            throw new QuartetRuntimeException("Unknown data cube address: " + dataCubeAddress);
        }
        return factory;
    }
}
