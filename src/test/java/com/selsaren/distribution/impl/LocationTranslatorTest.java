package com.selsaren.distribution.impl;

import static com.selsaren.distribution.impl.LocalityIdentifierTest.axis;
import static com.selsaren.distribution.impl.LocalityIdentifierTest.measures;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selsaren.distribution.IDistributedActivePivot;
import com.selsaren.messenger.message.impl.DistributedMessagesDescription;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.impl.Location;

import java.util.List;

import org.junit.Test;

/**
 * A data cube whose hierarchies differ from the query cube's, as many of them as the query cube has.
 */
public class LocationTranslatorTest {

	@Test
	public void hierarchiesMissingOnEitherSide() {
		// Both sides have three hierarchies, and Desk is at index 1 on each; index 2 is Book in
		// the data cube but Currency in the query cube.
		final List<IHierarchy> local = List.of(measures(), axis("Desk", 1), axis("Book", 2));
		final List<IHierarchy> global = List.of(measures(), axis("Desk", 1), axis("Currency", 2));
		final LocationTranslatorFactory factory = new LocationTranslatorFactory(DistributedMessagesDescription.hierarchiesToHierarchiesDescriptions(local),
				DistributedMessagesDescription.hierarchiesToHierarchiesDescriptions(global), IDistributedActivePivot.DataReplication.NO_REPLICATION);
		// Currency, the second global hierarchy, is missing in the data cube
		assertArrayEquals(new int[][] { { 1, 0 } }, factory.missingHierarchiesMatrix);

		// Book is not in the query cube: the data cube is queried at its top
		final Location location = new Location(new Object[][] { { HierarchiesUtil.ALL_MEMBER, "D1" }, { HierarchiesUtil.ALL_MEMBER } });
		// The second coordinate is Currency in the query cube and Book in the data cube, and both
		// are at ALL; the translated location must therefore equal the one given.
		assertEquals(location, factory.createTranslator(global).translatefromGlobal(location));
	}
}
