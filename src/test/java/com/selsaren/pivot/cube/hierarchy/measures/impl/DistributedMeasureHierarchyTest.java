/*
 * Builds a distributed measure hierarchy with one measure of its own, then merges one initial
 * measure from each of two data cubes, known by their addresses. It removes one cube and checks
 * that removeMembers returns a hierarchy of just that cube's measures, while the hierarchy keeps
 * the rest in their order.
 */
package com.selsaren.pivot.cube.hierarchy.measures.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selsaren.distribution.IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType;
import com.selsaren.pivot.cube.hierarchy.impl.DistributedMeasureHierarchyTransaction;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.AggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasureHierarchy;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The measures of the query cube when a data cube leaves.
 */
public class DistributedMeasureHierarchyTest {

	/**
	 * One hierarchy info, for a measure dimension, is shared by the hierarchy under test and by
	 * every hierarchy merged into it.
	 */
	final IHierarchyInfo info = new HierarchyInfo("Measures", new Properties(), 0, null, true,
			new DimensionInfo("Measures", new Properties(), 0, Set.of(), true, IDimensionInfo.DimensionType.MEASURE));

	/**
	 * The assertions only read the measure name, so the other constructor arguments stay null or
	 * zero.
	 */
	IMeasureMember measure(String name) {
		return new AggregatedMeasure(name, null, null, 0);
	}

	/**
	 * The address is passed for both of merge's address arguments, with empty member lists, as an
	 * INITIAL contribution of one measure.
	 */
	void initial(DistributedMeasureHierarchy hierarchy, String address, String measure) throws Exception {
		hierarchy.merge(DistributedActivePivotTransactionInfoType.INITIAL, new MeasureHierarchy(info, List.of(measure(measure))), address, address,
				new ArrayList<IMember>(), new ArrayList<IMember>());
	}

	@Test
	public void leavingRemovesOnlyTheMeasuresOfTheLeavingCube() throws Exception {
		// contributors.COUNT is given at construction, so it does not come from either cube merged
		// below.
		final DistributedMeasureHierarchy hierarchy = new DistributedMeasureHierarchy(info, List.of(measure("contributors.COUNT")));
		initial(hierarchy, "a", "pnl.SUM");
		initial(hierarchy, "b", "qty.SUM");
		// Removing b yields only qty.SUM, the measure merged from b; pnl.SUM from a and the
		// constructed contributors.COUNT are not in the result.
		assertEquals(List.of("qty.SUM"), ((MeasureHierarchy) hierarchy.removeMembers(Set.of("b"))).retrieveMembers().stream().map(IMeasureMember::getName).collect(Collectors.toList()));
		// The remaining measures keep their order: first the constructed one, then the one merged
		// from a.
		assertEquals(List.of("contributors.COUNT", "pnl.SUM"), hierarchy.retrieveMembers().stream().map(IMeasureMember::getName).collect(Collectors.toList()));

		// A transaction bound to a departure has no schema change to tell before it is prepared
		final DistributedMeasureHierarchyTransaction departure = new DistributedMeasureHierarchyTransaction(hierarchy);
		departure.removeMembers(Set.of("a"));
		assertFalse(departure.willSchemaChange());
	}
}
