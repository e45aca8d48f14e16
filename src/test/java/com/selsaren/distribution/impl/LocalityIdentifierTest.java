/*
 * Checks which data cube addresses the locality identifiers pick for a query location, using
 * hierarchies built in memory by the two helpers below, which LocationTranslatorTest also imports.
 * The first test builds identifiers from a factory fed with data cube contributions; the second
 * builds one directly, with nothing but its set of known addresses.
 */
package com.selsaren.distribution.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaren.messenger.message.impl.DistributedMessagesDescription;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasureHierarchy;
import com.syvirel.biz.pivot.impl.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

/**
 * Where the locality identifiers send a query.
 */
public class LocalityIdentifierTest {

	/** @return a hierarchy of an ALL level and a level of its name, holding the given members */
	static AxisHierarchy axis(String name, int ordinal, Object... members) {
		// The dimension and the hierarchy share the given name and ordinal, so callers pass a
		// distinct ordinal of 1 or more for each hierarchy, since measures() takes ordinal 0.
		final IDimensionInfo dimension = new DimensionInfo(name, new Properties(), ordinal, Set.of(), true, IDimensionInfo.DimensionType.STANDARD);
		final HierarchyInfo info = new HierarchyInfo(name, new Properties(), ordinal, null, true, dimension);
		final AxisHierarchy hierarchy = new AxisHierarchy(info, List.of(
				new LevelInfo("ALL", new Properties(), 0, null, null, ILevelInfo.ClassificationType.ALL, null, new Properties(), info),
				new LevelInfo(name, new Properties(), 1, null, null, ILevelInfo.ClassificationType.REGULAR, null, new Properties(), info)));
		// Every member given becomes a leaf at depth 1 under this ALL member, so a location
		// reaches one of them through the path { ALL_MEMBER, member }.
		final ITransactionalAxisMember all = hierarchy.createMember(HierarchiesUtil.ALL_MEMBER, HierarchiesUtil.ALL_MEMBER, null);
		final List<IAxisMember> leaves = new ArrayList<>();
		for (Object member : members) {
			leaves.add(hierarchy.createMember(member, String.valueOf(member), all));
		}
		hierarchy.contributeMembers(true, leaves);
		return hierarchy;
	}

	static MeasureHierarchy measures() {
		final IDimensionInfo dimension = new DimensionInfo("Measures", new Properties(), 0, Set.of(), true, IDimensionInfo.DimensionType.MEASURE);
		return new MeasureHierarchy(new HierarchyInfo("Measures", new Properties(), 0, null, true, dimension), List.of());
	}

	@Test
	public void removingTheUntrackedDefaultMemberOfADistributingFieldIsNoError() {
		// The factory gets the application "app" and Desk as its only distributing field, so the
		// Desk member of a location decides which cube receives it.
		final LocalityIdentifierFactory factory = new LocalityIdentifierFactory("app", List.of("Desk"));
		final List<IHierarchy> contribution = List.of(measures(), axis("Desk", 1, "D1", "N/A"));
		factory.addNewDataCube(contribution, DistributedMessagesDescription.hierarchiesToHierarchiesDescriptions(contribution), "a", "app", 1);
		// The location holds a single path, for Desk, from the ALL member down to D1.
		final List<ILocation> d1 = List.of(new Location(new Object[][] { { HierarchiesUtil.ALL_MEMBER, "D1" } }));
		assertEquals(List.of("a"), new ArrayList<>(factory.createIdentifier(1, Set.of("a")).getLocality(d1, null)));

		// Contributing Desk again for "a" with 2 must not throw. The identifier created with 2
		// then finds no address for D1, whereas the one created with 1 found "a".
		factory.validateAndContributeHierarchies(null, List.of(measures(), axis("Desk", 1, "D1", "N/A")), "a", 2);
		assertTrue(factory.createIdentifier(2, Set.of("a")).getLocality(d1, null).isEmpty());
	}

	@Test
	public void withoutMeasureLocationsEveryKnownAddressIsATarget() {
		// Every argument but the set of addresses is null, so the identifier has no measure
		// locations. The asserts show that pnl.SUM is then not tied to a single cube, and that a
		// top location goes to every known address, here only "a".
		final LocalityIdentifier identifier = new LocalityIdentifier(null, null, null, null, null, Set.of("a"));
		assertFalse(identifier.belongsToSingleCube("pnl.SUM"));
		final List<ILocation> top = List.of(new Location(new Object[][] { { HierarchiesUtil.ALL_MEMBER } }));
		assertEquals(List.of("a"), new ArrayList<>(identifier.getLocality(top, Collections.singletonList("pnl.SUM"))));
	}
}
