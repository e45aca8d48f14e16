package com.selsaren.pivot.cube.hierarchy.measures.impl;

import com.selsaren.distribution.IDistributedActivePivotTransaction;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IDistributedHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.fwk.IClone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Measure hierarchy of a distributed cube, keeping track of the measure names contributed by each remote address.
 *
 */
public class DistributedMeasureHierarchy
        extends MeasureHierarchy
        implements IDistributedHierarchy,
        IClone<DistributedMeasureHierarchy> {

    /* UID for serialization */
    private static final long serialVersionUID = -1L;

    final protected Map<String, Set<String>> measureNameByRemoteAddress = new HashMap<String, Set<String>>();

    public DistributedMeasureHierarchy(IHierarchyInfo hierarchyInfo,
            Collection<? extends IMeasureMember> existingMembers) {
        super(hierarchyInfo, (Collection) existingMembers);
    }

    // ------------------------- IDistributedHierarchy -------------------------

    /**
     * Merges the given hierarchy, recording the measures contributed by the remote address on initial transactions.
     */
    public void merge(IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType infoTypes,
            IHierarchy instanceToMerge,
            String remoteAddress,
            String remotePivotId,
            List<IMember> addedMembers,
            List<IMember> removedMembers) throws MergeException {
        // Only initial transactions replace the measure set recorded for this address. Other
        // transaction types merge members without touching the contributor map.
        if (infoTypes == IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType.INITIAL) {
            final List<? extends IMeasureMember> membersToMerge = ((IMeasureHierarchy) instanceToMerge).retrieveMembers();

            // Update the new corresponding set of members
            final Set<String> list = new HashSet<>();
            // Any earlier set for this address is replaced, not extended. The set is filled after
            // it is stored, which works because the map holds this same set object.
            this.measureNameByRemoteAddress.put(remoteAddress, list);

            for (IMeasureMember m : membersToMerge) {
                list.add(m.getName());
            }
        }

        // Merge the measures.
        this.merge(instanceToMerge, addedMembers, removedMembers);
    }

    /**
     * Removes the measures contributed only by the given remote addresses.
     *
     * @param remoteAddresses the remote addresses whose contributions are removed
     * @return a hierarchy holding the removed measures, or null if no measure was removed
     */
    public IHierarchy removeMembers(Set<String> remoteAddresses)
            throws MergeException {
        // --- Remove contributed measures
        // Retrieve the measures correspond to the node that leaves the Query Cluster
        final Set<String> removedMeasureCandidates = new HashSet<>();
        for (String remoteAddress : remoteAddresses) {
            // Entries of leaving addresses are dropped first, so they do not count as remaining
            // contributors below. Addresses with no recorded entry are skipped.
            final Set<String> deprecated = this.measureNameByRemoteAddress.remove(remoteAddress);
            if (deprecated != null) {
                removedMeasureCandidates.addAll(deprecated);
            }
        }

        // Retrieve the remaining measures names
        final Set<String> remainingMeasureCandidates = new HashSet<>();
        for (Map.Entry<String, Set<String>> e : this.measureNameByRemoteAddress.entrySet()) {
            remainingMeasureCandidates.addAll(e.getValue());
        }

        // Retrieve the current measure members based on the given measures names
        final Map<String, ? extends IMeasureMember> currentMeasureMembers = MeasuresUtil.indexMeasuresByName(this.retrieveMembers());
        final List<IMeasureMember> membersToRemove = new ArrayList<>();
        final List<IMeasureMember> membersToKeep = new ArrayList<>();

        // Only remove measures that are not contributed by other data cubes
        removedMeasureCandidates.removeAll(remainingMeasureCandidates);

        if (removedMeasureCandidates.isEmpty()) {
            // No measure to remove.
            return null;
        } else {
            // Some measures to remove exist
            for (String removeMeasure : removedMeasureCandidates) {
                membersToRemove.add(currentMeasureMembers.get(removeMeasure));
            }
            for (IMeasureMember member : this.retrieveMembers()) {
                if (!removedMeasureCandidates.contains(member.getName())) {
                    membersToKeep.add(member);
                }
            }
            // Reinitialize the hierarchy with the remaining measures
            this.initializeLevel(new ArrayList<IMeasureMember>());
            this.mergeMembers(membersToKeep, null);

            // The returned hierarchy holds only the removed members under the same hierarchy info.
            // Its contributor map starts empty.
            return new DistributedMeasureHierarchy(this.getHierarchyInfo(), membersToRemove);
        }
    }

    /**
     * Removes the given measure members from their measure hierarchy.
     * <br><br>
     * <b>Only removes measures!</b> Does not perform the--possibly multiple--right removals in aggregates and permissions.
     * <b>Do not use unless you know what you're doing.</b>
     *
     * @param measuresToRemove the measures to remove
     */
    public void removeMeasureMembers(Set<? extends IMeasureMember> measuresToRemove) {
        // The contributor map is not updated here, so recorded names may still list the removed
        // measures.
        List<? extends IMeasureMember> currentMembers = this.level.getMembers();

        List<IMeasureMember> newMembers = new ArrayList<>(currentMembers.size());
        for (IMeasureMember measure : currentMembers) {
            // Membership follows the equality of the given set's members.
            if (!measuresToRemove.contains(measure)) {
                newMembers.add(measure);
            }
        }

        // The level is rebuilt even when no member matched.
        this.initializeLevel(newMembers);
    }

    @Override
    public Collection<String> getContributors() {
        // This is a read-only view of the live keys, so later merges and removals show through it.
        return Collections.unmodifiableCollection(this.measureNameByRemoteAddress.keySet());
    }

    @Override
    public boolean hasFakeMember() {
        throw new UnsupportedOperationException();
    }

    // ------------------------- IClone -------------------------

    /**
     * @see com.syvirel.fwk.IClone#clone()
     */
    @Override
    public DistributedMeasureHierarchy clone() {
        // Members are cloned so the copy does not share them with this hierarchy.
        final DistributedMeasureHierarchy clone = new DistributedMeasureHierarchy(this.getHierarchyInfo(), HierarchiesUtil.cloneMembers(this.retrieveMembers()));

        for (Map.Entry<String, Set<String>> entry : this.measureNameByRemoteAddress.entrySet()) {
            // Each name set is copied so that later merges on either hierarchy do not change the
            // other's contributors.
            clone.measureNameByRemoteAddress.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }

        return clone;
    }

    /**
     * Clones this hierarchy, attaching the clone to the given dimension information.
     *
     * @param dimensionInfo the new dimension information for the new wrapping dimension info.
     * @return an updated clone of this.
     */
    public DistributedMeasureHierarchy cloneWithNewDimensionInfo(IDimensionInfo dimensionInfo) {
        final IHierarchyInfo oldHierarchyInfo = getHierarchyInfo();
        // Name, properties, ordinal, folder and visibility are carried over. Only the dimension
        // info changes.
        final IHierarchyInfo newHierarchyInfo = new HierarchyInfo(oldHierarchyInfo.getName(),
                oldHierarchyInfo.getProperties(),
                oldHierarchyInfo.getOrdinal(),
                oldHierarchyInfo.getFolder(),
                oldHierarchyInfo.isVisible(),
                dimensionInfo);

        final DistributedMeasureHierarchy clone = new DistributedMeasureHierarchy(newHierarchyInfo, HierarchiesUtil.cloneMembers(this.retrieveMembers()));
        // As in clone(), each contributor set is copied rather than shared.
        for (Map.Entry<String, Set<String>> entry : this.measureNameByRemoteAddress.entrySet()) {
            clone.measureNameByRemoteAddress.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }

        return clone;
    }

}
