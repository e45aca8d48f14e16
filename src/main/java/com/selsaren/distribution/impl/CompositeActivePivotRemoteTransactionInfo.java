/*
 * Computes the transaction impact for a distributed pivot. expandImpactedLocationsAsync adds every
 * given location to the result's expanded locations, and adds to its removal candidates the
 * removed-location impact that each wrapped remote transaction info reports. The added impact is a
 * copy of the input, while the removed impact is the union across all infos.
 */
package com.selsaren.distribution.impl;

import com.selsaren.distribution.IMultiVersionDistributedActivePivot;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.transaction.impl.ACompositeActivePivotTransactionInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Composite transaction info for {@link IMultiVersionDistributedActivePivot}.
 */
public class CompositeActivePivotRemoteTransactionInfo
        extends ACompositeActivePivotTransactionInfo<ActivePivotRemoteTransactionInfo, IMultiVersionDistributedActivePivot> {

    /**
     * Constructor.
     *
     * @param pivot The pivot for which to produce impact estimators for transaction cancellation.
     */
    public CompositeActivePivotRemoteTransactionInfo(IMultiVersionDistributedActivePivot pivot) {
        super(pivot);
    }

    public void expandImpactedLocationsAsync(CountedCompleter<?> parent,
                                             Collection<ILocation> impactedLocations,
                                             IExpandLocationsResult result) {
        Set<ILocation> addedObjects = computeAddedObjectsImpact(impactedLocations);
        Set<ILocation> removedObjects = computeRemovedObjectsImpact(impactedLocations);
        // addAll merges into the result's sets, so entries already present from earlier calls are
        // kept.
        result.getExpandedLocations().addAll(addedObjects);
        result.getRemovedLocationsCandidates().addAll(removedObjects);
    }

    /**
     * A null or empty input returns the shared immutable empty set, so callers must not add to the
     * returned set.
     */
    public Set<ILocation> computeAddedObjectsImpact(Collection<ILocation> impactedLocations) {
        if (impactedLocations == null || impactedLocations.isEmpty()) {
            return Collections.emptySet();
        }

        // Every given location is impacted.
        return new HashSet<>(impactedLocations);
    }

    /**
     * Each info answers independently and null answers are skipped; infos returning {a,b} and
     * {b,c} give {a,b,c}.
     */
    public Set<ILocation> computeRemovedObjectsImpact(Collection<ILocation> impactedLocations) {
        Set<ILocation> result = new HashSet<>();
        for (ActivePivotRemoteTransactionInfo info : infos) {
            final Set<ILocation> impact = info.computeRemovedObjectsImpact(impactedLocations);
            if (impact != null) {
                result.addAll(impact);
            }

        }
        return result;
    }

}
