/*
 * Starts a query cube and two data cubes from CSV files, then checks the sums, post-processed
 * values, routing, failures and continuous updates the query cube returns. Every test but one
 * fills data1 through start with the same three rows, giving pnl.SUM 15 for D1 and 7 for D2, 22 in
 * all, and passes only the lines of data2.
 */
package com.selsaren.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesUpdate;
import com.syvirel.biz.pivot.security.IUserDetailsService;
import com.syvirel.biz.pivot.security.impl.UserDetailsService;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.security.QuartetSecurityException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The query cube answers aggregates queries by sending them to the data cubes and summing their answers.
 */
public class AggregatesTest extends AClusterTest {

	/**
	 * Returns pnl.SUM keyed by each member of the given hierarchy, or keyed by
	 * DistributedCluster.TOTAL when the hierarchy is null.
	 */
	Map<String, Object> aggregate(String hierarchy) {
		return DistributedCluster.aggregate(cluster.query.getMostRecentVersion(), hierarchy, "pnl.SUM");
	}

	/**
	 * Pairs each key with the value that follows it. An odd number of arguments throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Map<String, Object> values(Object... keysAndValues) {
		final Map<String, Object> map = new TreeMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	void start(String application, Properties properties, String... data2) throws Exception {
		cluster.startQueryCube(Collections.singletonList(application), properties);
		cluster.startDataCube("data1", "app", csv("data1", "Desk,Currency,pnl", "D1,EUR,10", "D1,USD,5", "D2,EUR,7"));
		cluster.startDataCube("data2", "app", csv("data2", data2));
		cluster.awaitDataCubes(Arrays.asList("data1", "data2"));
	}

	void start(Properties properties, String... data2) throws Exception {
		start("app", properties, data2);
	}

	@Test
	public void sumsOverTheDataCubes() throws Exception {
		// The total is 22 from data1 plus 3 and 4 from data2, which gives 29.
		start(new Properties(), "Desk,Currency,pnl", "D2,EUR,3", "D3,GBP,4");
		assertEquals(values(DistributedCluster.TOTAL, 29L), aggregate(null));
		// D2 is in both cubes: the sum of both; D1 and D3 are in one cube each
		assertEquals(values("D1", 15L, "D2", 10L, "D3", 4L), aggregate("Desk"));
	}

	@Test
	public void postProcessedMeasureIsEvaluatedInTheDataCubesAndSummed() throws Exception {
		start(new Properties(), "Desk,Currency,pnl", "D2,EUR,3", "D3,GBP,4");
		// Each desk gets twice its pnl.SUM, for example D2 is 2 × (7 + 3) = 20, and the total of
		// 58 is 2 × 29.
		final Map<String, Object> doubled = DistributedCluster.aggregate(cluster.query.getMostRecentVersion(), "Desk", "pnl.DOUBLE");
		assertEquals(values("D1", 30L, "D2", 20L, "D3", 8L), doubled);
		assertEquals(values(DistributedCluster.TOTAL, 58L), DistributedCluster.aggregate(cluster.query.getMostRecentVersion(), null, "pnl.DOUBLE"));
	}

	@Test
	public void postProcessedMeasureIsCombinedWithItsAggregationFunction() throws Exception {
		// Set before start, so the query cube combines the pnl.DOUBLE values of the data cubes
		// with MAX instead of adding them. D1 and D3 each sit in one cube only and keep 30 and 8.
		cluster.doubleAggregationFunction = "MAX";
		start(new Properties(), "Desk,Currency,pnl", "D2,EUR,3", "D3,GBP,4");
		// D2 is 14 in data1 and 6 in data2
		assertEquals(values("D1", 30L, "D2", 14L, "D3", 8L), DistributedCluster.aggregate(cluster.query.getMostRecentVersion(), "Desk", "pnl.DOUBLE"));
	}

	@Test
	public void dataCubeWithoutAHierarchyIsReplicatedOnItsMembers() throws Exception {
		// data2 has no Currency column. Its 3 counts once in the total (22 + 3 = 25) but under
		// both currencies: EUR becomes 17 + 3 = 20 and USD becomes 5 + 3 = 8, so the currency
		// values add up to 28.
		start(new Properties(), "Desk,pnl", "D2,3");
		assertEquals(values(DistributedCluster.TOTAL, 25L), aggregate(null));
		assertEquals(values("D1", 15L, "D2", 10L), aggregate("Desk"));
		assertEquals(values("EUR", 20L, "USD", 8L), aggregate("Currency"));
	}

	@Test
	public void withoutReplicationOnlyTheDefaultMemberOfAMissingHierarchyIsSent() throws Exception {
		final Properties properties = new Properties();
		// With dataReplication set to false, the 3 from data2 still counts in the total of 25 but
		// under neither EUR nor USD, which keep data1's 17 and 5.
		properties.setProperty("dataReplication", "false");
		start(properties, "Desk,pnl", "D2,3");
		assertEquals(values(DistributedCluster.TOTAL, 25L), aggregate(null));
		assertEquals(values("EUR", 17L, "USD", 5L), aggregate("Currency"));
	}

	@Test
	public void queryOnADistributingFieldMemberGoesToTheCubeThatHoldsIt() throws Exception {
		// Started with "app@Desk" as its application, the query cube sends a location on D1 only
		// to data1, the sole holder of D1 here, and sends the top location to both cubes. D2 is
		// now only data1's 7.
		start("app@Desk", new Properties(), "Desk,Currency,pnl", "D3,GBP,4");
		final Location d1 = new Location(new Object[][] { { HierarchiesUtil.ALL_MEMBER, "D1" }, { HierarchiesUtil.ALL_MEMBER } });
		final Location all = new Location(new Object[][] { { HierarchiesUtil.ALL_MEMBER }, { HierarchiesUtil.ALL_MEMBER } });
		assertEquals(Collections.singleton("data1"), new TreeSet<>(cluster.query.getMostRecentVersion().getLocalityIdentifier()
				.getLocality(Collections.singletonList(d1), Collections.singletonList("pnl.SUM"))));
		assertEquals(new TreeSet<>(Arrays.asList("data1", "data2")), new TreeSet<>(cluster.query.getMostRecentVersion().getLocalityIdentifier()
				.getLocality(Collections.singletonList(all), Collections.singletonList("pnl.SUM"))));
		assertEquals(values("D1", 15L, "D2", 7L, "D3", 4L), aggregate("Desk"));
	}

	@Test
	public void dataCubeThatFailsItsPartFailsTheQuery() throws Exception {
		cluster.startQueryCube(Collections.singletonList("app"), new Properties());
		cluster.startDataCube("data1", "app", csv("data1", "Desk,pnl", "D1,10"));
		// The node of data2 does not know the user of the queries: it refuses its part
		Registry.registerService(IUserDetailsService.class, new UserDetailsService());
		cluster.startDataCube("data2", "app", csv("data2", "Desk,pnl", "D2,3"));
		cluster.awaitDataCubes(Arrays.asList("data1", "data2"));
		// fail throws an AssertionError, which the catch for RuntimeException does not catch, so
		// the test fails if aggregate returns a partial sum.
		try {
			fail("No partial sum: " + aggregate(null));
		} catch (RuntimeException e) {
			// Walks the causes, falling back to the first suppressed exception when an exception
			// has no cause, until a QuartetSecurityException turns up. The assert then requires
			// its message to name the query user.
			Throwable t = e;
			while (t != null && !(t instanceof QuartetSecurityException))
				t = t.getCause() != null ? t.getCause() : t.getSuppressed().length > 0 ? t.getSuppressed()[0] : null;
			assertTrue(String.valueOf(e), t != null && t.getMessage().contains(DistributedCluster.USER));
		}
	}

	@Test
	public void continuousQueryGetsTheChangedCells() throws Exception {
		start(new Properties(), "Desk,Currency,pnl", "D2,EUR,3", "D3,GBP,4");
		// A CopyOnWriteArrayList lets the listener add updates while the test reads them.
		final List<AggregatesUpdate> updates = new CopyOnWriteArrayList<>();
		cluster.registerContinuousAggregates(updates::add);
		// The first update is a full refresh with the same desk values as in sumsOverTheDataCubes.
		assertTrue(updates.get(0).isFullRefresh());
		assertEquals(values("D1", 15L, "D2", 10L, "D3", 4L), byDesk(updates.get(0)));

		// Adding D4 1 and D1 EUR 2 to data1 yields a partial update that holds only the changed
		// desks: D1 becomes 15 + 2 = 17 and D4 appears at 1, while D2 and D3 are absent.
		cluster.commit("data1", csv("data1.later", "Desk,Currency,pnl", "D4,JPY,1", "D1,EUR,2"));
		final AggregatesUpdate update = updates.get(updates.size() - 1);
		assertFalse(update.isFullRefresh());
		assertEquals(values("D1", 17L, "D4", 1L), byDesk(update));
	}

	static Map<String, Object> byDesk(AggregatesUpdate update) {
		final Map<String, Object> values = new TreeMap<>();
		// Coordinate (0, 1) is the member at depth 1 of the first path of the location, which is
		// the desk under the ALL member.
		update.getChangedCells().forEach((location, cells) -> values.put(String.valueOf(location.getCoordinate(0, 1)), cells.get("pnl.SUM")));
		return values;
	}
}
