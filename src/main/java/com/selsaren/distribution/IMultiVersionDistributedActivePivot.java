package com.selsaren.distribution;

import com.selsaren.messenger.IDistributedHierarchyManager;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Multi-version pivot whose content comes from remote cubes. Changes arrive through the three
 * remote methods below, and each returns the resulting version. The plain local commit is
 * deprecated for this type.
 */
public interface IMultiVersionDistributedActivePivot extends IMultiVersionActivePivot {

    /**
     * Plugin key of this pivot type. Renaming it changes the key that every registration and
     * lookup must use.
     */
    String PLUGIN_KEY = "ACTIVEPIVOT_DISTRIBUTED";

    /**
     * This override and the four after it narrow the base return types to the distributed
     * variants. Callers can then reach the remote operations without casting.
     */
    @Override
    IDistributedActivePivotVersion getMostRecentVersion();

    @Override
    IDistributedActivePivotVersion getHead();

    @Override
    IDistributedActivePivotVersion getHead(String branch) throws UnknownBranchException;

    @Override
    IDistributedActivePivotTransaction getTransaction();

    @Override
    IDistributedActivePivotTransaction getOrCreateTransaction();

    /**
     * {@inheritDoc}
     */
    @Override
    IDistributedActivePivotContext getContext();

    /**
     * Per the commit(IEpoch) documentation, this epoch manager, not a direct commit, is the way to
     * reset the pivot.
     */
    IAdvancedEpochManager getEpochManager();

    /**
     * @return remote pivot id per remote address mapping
     */
    Map<String, String> getRemotePivotIdAddresses();

    /**
     * {@inheritDoc}
     * <p>
     * Do not call this method if a distributed event is the expected behavior.
     * Do not use this method to do a reset.
     * To reset the ActivePivot use the epoch manager via {@link #getEpochManager()}.
     */
    @Override
    @Deprecated
    IActivePivotVersion commit(IEpoch epochId);

    /**
     * Performs a remote commit
     *
     * @param loadingResult a {@link List} of {@link List} of {@link IDimension} representing the estimated local locations (dimension members and aggregates can be dismissed), foreign dimensions can be inserted
     * @param dimensionsToRemove dimensions automatically removed from incoming records
     * @param expanderFactory factory used to instantiate the expander for the store which will be used to add the new records
     * @param epoch advised epoch to set
     * @param viewId view id
     * @param remoteAddress address of the remote cube that sent the message
     * @param remotePivotId id of the pivot of the remote cube that sent the message
     * @param distributedProperties properties set for the transaction
     * @return the newly created ActivePivot (or null)
     * @throws MergeException in case the rare possible failure in the pivot manager
     */
    IDistributedActivePivotVersion onRemoteCommit(List<List<? extends IDimension<? extends IHierarchy>>> loadingResult, List<List<? extends IDimension<? extends IHierarchy>>> dimensionsToRemove, ILocationExpanderFactory expanderFactory, IEpoch epoch, long viewId, String remoteAddress, String remotePivotId, Properties distributedProperties) throws MergeException;

    /**
     * Performs the initial commit to create the cube structure.
     *
     * @param hierarchies hierarchies owned by the remote application
     * @param epoch new {@link IEpoch} of the commit
     * @param viewId view id
     * @param remoteAddress address of the remote cube that sent the message
     * @param applicationId ID of the application
     * @param remotePivotId id of the pivot of the remote cube that sent the message
     * @param distributedProperties the properties of the message
     * @return the corresponding distributed active pivot version
     * @throws MergeException in case the rare possible failure in the pivot manager
     */
    IDistributedActivePivotVersion onInitialRemoteCommit(List<? extends IDimension<? extends IHierarchy>> hierarchies, IEpoch epoch, long viewId, String remoteAddress, String applicationId, String remotePivotId, Properties distributedProperties) throws MergeException;

    /**
     * Delete the members from the hierarchies and from their aggregation items.
     *
     * @param elementsToRemove element to delete
     * @param viewId the view id of the removal
     * @param discard If true, the data of the removed members is discarded
     * @return the corresponding distributed active pivot version
     * @throws MergeException in case the rare possible failure in the pivot manager
     */
    IDistributedActivePivotVersion removeMembersFromCube(Set<String> elementsToRemove, long viewId, boolean discard) throws MergeException;

    /**
     * @return a description of the pivot
     */
    @Override
    IDistributedActivePivotDescription getDescription();

    /**
     * @return the messenger used by the pivot
     */
    IDistributedMessenger<IActivePivotSession> getMessenger();

    /**
     * @return the {@link IDistributedHierarchyManager}
     */
    IDistributedHierarchyManager getDistributedHierarchyManager();

    boolean useApplicationMeasureGroups();

    /**
     * @return if the applications are using measure names to apply the schema discovery.
     */
    boolean useApplicationMeasureNames();

    /**
     * @return If the applications use a group suffix for the schema discovery.
     */
    boolean useApplicationMeasureGroupsSuffix();

    /**
     * @return the list of already known applications registered in the distribution manager. The value contains
     * remote pivot ids names indexed by remote addresses and known applications.
     */
    Map<String, List<String>> getDistributedApplicationInformations();

    /**
     * Returns true iff all registered discovery messages have been processed.
     *
     * @return true if all registered discovery messages have been processed.
     */
    default boolean allDiscoveriesApplied() {
        // Only the application keys are checked; the listed pivot ids are ignored. allMatch is
        // true on an empty stream, so a pivot that knows no application reports every discovery as
        // applied. The stream stops at the first application whose discovery is not applied yet.
        // getDistributedHierarchyManager() is called once per key checked.
        return getDistributedApplicationInformations().keySet().stream()
                .allMatch(appId -> getDistributedHierarchyManager().isDiscoveryApplied(appId));
    }

}
