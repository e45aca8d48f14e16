/*
 * Checks that a remote transaction info keeps apart the locations it expands and the locations its
 * removal expanders produce. Here the removed location lands only among the removal candidates,
 * and the added one only among the expanded locations.
 */
package com.selsaren.distribution.impl;

import static org.junit.Assert.assertEquals;

import com.selsaren.distribution.IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpander;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.impl.Location;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The locations that a remote transaction impacts.
 */
public class RemoteTransactionInfoTest {

	@Test
	public void removedLocationsAreCandidatesOnly() {
		final ILocation added = new Location(new Object[][] { { "AllMember", "D1" } });
		final ILocation removed = new Location(new Object[][] { { "AllMember", "D2" } });
		// Each expander created by this factory maps any location to the single removed location,
		// and merging gives back the same factory, so its output is easy to trace in the result.
		final ILocationExpanderFactory removals = new ILocationExpanderFactory() {
			@Override
			public ILocationExpander create(List<? extends IHierarchy> hierarchies) {
				return location -> Set.of(removed);
			}

			@Override
			public ILocationExpanderFactory merge(ILocationExpanderFactory other) {
				return this;
			}
		};
		// The removal factory goes in as the sixth argument; the other arguments are empty, null,
		// 1 or false.
		final ActivePivotRemoteTransactionInfo info = new ActivePivotRemoteTransactionInfo(DistributedActivePivotTransactionInfoType.REMOTE, List.of(), null,
				null, null, removals, null, null, 1, false, false, null);
		final Set<ILocation> expanded = new HashSet<>();
		final Set<ILocation> candidates = new HashSet<>();
		info.expandImpactedLocationsAsync(null, List.of(added), new IExpandLocationsResult() {
			@Override
			public Set<ILocation> getExpandedLocations() {
				return expanded;
			}

			@Override
			public Set<ILocation> getRemovedLocationsCandidates() {
				return candidates;
			}
		});
		// The added location comes back unchanged as expanded, while D2, produced by the removal
		// expander, shows up only among the candidates.
		assertEquals(Set.of(added), expanded);
		assertEquals(Set.of(removed), candidates);
	}
}
