/*
 * Starts a query cube and data cubes through the shared cluster of AClusterTest, then reads the
 * query cube's most recent version to check what it merged. The helpers hierarchy, members and
 * contributors look up a hierarchy by name and flatten its members or its contributing cubes into
 * sorted sets, so each assertion compares against set(...) whatever order the announcements
 * arrived in. Each test waits on awaitDataCubes for the cubes it expects before reading anything,
 * and one test also sleeps to give an ignored cube time to announce itself.
 */
package com.selsaren.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaren.distribution.impl.QueryCubeListener;
import com.syvirel.biz.pivot.cube.hierarchy.IDistributedHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Data cubes announce their hierarchies, members and measures; the query cube merges them.
 */
public class DiscoveryTest extends AClusterTest {

	/**
	 * Takes the first hierarchy with that exact name, or null when there is none;
	 * dataCubeOfAnUnlistedApplicationIsLeftOut relies on that null for "Book".
	 */
	IHierarchy hierarchy(String name) {
		return cluster.query.getMostRecentVersion().getHierarchies().stream().filter(h -> h.getName().equals(name)).findFirst().orElse(null);
	}

	Set<String> members(String hierarchy) {
		final IHierarchy h = hierarchy(hierarchy);
		// Measures come back as one flat list; an axis hierarchy is read at level 1 only, so
		// deeper levels never show up here. An unknown name reaches the axis branch with null and
		// throws NullPointerException.
		final List<? extends IMember> members = h instanceof IMeasureHierarchy ? ((IMeasureHierarchy) h).retrieveMembers() : ((IAxisHierarchy) h).retrieveMembers(1);
		// The TreeSet sorts the names and keeps one copy of each, so a member held by two cubes,
		// such as D2, counts once.
		return members.stream().map(IMember::getName).collect(Collectors.toCollection(TreeSet::new));
	}

	Set<String> contributors(String hierarchy) {
		return new TreeSet<>(((IDistributedHierarchy) hierarchy(hierarchy)).getContributors());
	}

	@Test
	public void queryCubeMergesTheDataCubes() throws Exception {
		cluster.startQueryCube(Collections.singletonList("app"), new Properties());
		cluster.startDataCube("data1", "app", csv("data1", "Desk,Currency,pnl", "D1,EUR,10", "D2,USD,5"));
		cluster.startDataCube("data2", "app", csv("data2", "Desk,Currency,qty", "D2,EUR,3", "D3,GBP,4"));
		cluster.awaitDataCubes(Arrays.asList("data1", "data2"));

		// Both discoveries must already be applied when awaitDataCubes returns, before the merged
		// hierarchies are read.
		assertTrue(cluster.query.allDiscoveriesApplied());
		// D2 and EUR, held by both cubes, appear once
		assertEquals(set("D1", "D2", "D3"), members("Desk"));
		assertEquals(set("EUR", "GBP", "USD"), members("Currency"));
		assertEquals(set("data1", "data2"), contributors("Desk"));
		// containsAll rather than equals leaves room for any other measures the query cube holds
		// besides these two sums.
		assertTrue(members("Measures").containsAll(set("pnl.SUM", "qty.SUM")));
	}

	@Test
	public void dataCubeOfAnUnlistedApplicationIsLeftOut() throws Exception {
		cluster.startQueryCube(Collections.singletonList("app"), new Properties());
		cluster.startDataCube("other1", "other", csv("other1", "Book,qty", "B1,1"));
		cluster.startDataCube("data1", "app", csv("data1", "Desk,pnl", "D1,10"));
		cluster.awaitDataCubes(Collections.singletonList("data1"));
		// other1 is never awaited, so the fixed pause gives its announcement time to arrive before
		// the test checks that it was ignored.
		Thread.sleep(1000);

		// The remote pivots are keyed by the cube's name; other1 must be absent because its
		// application "other" is not in the query cube's list.
		assertFalse(cluster.query.getMostRecentVersion().getRemotePivotIdByAddress().containsKey("other1"));
		assertEquals(null, hierarchy("Book"));
		assertEquals(set("D1"), members("Desk"));
	}

	@Test
	public void laterCubeOfAKnownApplicationSendsASchemaDiscovery() throws Exception {
		cluster.startQueryCube(Collections.singletonList("app"), new Properties());
		// A one-element array, because the anonymous listener can only write to an effectively
		// final local; the test reads the count afterwards.
		final int[] schemaDiscoveries = new int[1];
		new QueryCubeListener(cluster.query) {
			@Override
			protected void topologyUnchanged() {
				// Both callbacks copy the counter, so schemaDiscoveries[0] holds the count as of
				// the latest callback, whether or not the topology changed.
				schemaDiscoveries[0] = nbOfSchemaDiscoveries.get();
			}

			@Override
			protected void topologyChanged() {
				schemaDiscoveries[0] = nbOfSchemaDiscoveries.get();
			}
		};
		cluster.startDataCube("data1", "app", csv("data1", "Desk,pnl", "D1,10"));
		cluster.awaitDataCubes(Collections.singletonList("data1"));
		// The first cube of "app" brings its schema with its first discovery, which is not counted
		// as a schema discovery.
		assertEquals(0, schemaDiscoveries[0]);

		// The application is discovered already: the schema comes alone, the members in a transaction.
		cluster.startDataCube("data2", "app", csv("data2", "Desk,Book,pnl", "D2,B1,3"));
		cluster.awaitDataCubes(Arrays.asList("data1", "data2"));
		// data2 adds the Book hierarchy to a known application, so exactly one schema discovery is
		// counted.
		assertEquals(1, schemaDiscoveries[0]);
		assertEquals(set("D1", "D2"), members("Desk"));
		assertEquals(set("B1"), members("Book"));
		// Only data2 has a Book column, so it is the sole contributor of that hierarchy.
		assertEquals(set("data2"), contributors("Book"));
	}

	@Test
	public void measuresPerApplication() throws Exception {
		final Properties properties = new Properties();
		// With this property the query cube suffixes each measure with its application, so pnl.SUM
		// from app1 and app2 become two distinct measures, as the next assertions check.
		properties.setProperty("useApplicationMeasureNames", "true");
		cluster.startQueryCube(Arrays.asList("app1", "app2"), properties);
		cluster.startDataCube("data1", "app1", csv("data1", "Desk,pnl", "D1,10"));
		cluster.startDataCube("data2", "app2", csv("data2", "Desk,pnl", "D2,3"));
		cluster.awaitDataCubes(Arrays.asList("data1", "data2"));

		final Set<String> measures = new HashSet<>(members("Measures"));
		assertTrue(measures.toString(), measures.containsAll(set("pnl.SUM.app1", "pnl.SUM.app2")));
		assertFalse(measures.toString(), measures.contains("pnl.SUM"));
		// Each application is a measure group: of its measures and of the dimensions that its cubes contribute to
		for (IMeasureMember measure : ((IMeasureHierarchy) hierarchy("Measures")).retrieveMembers()) {
			if (measure.getName().startsWith("pnl.SUM.")) {
				// The group is the text after "pnl.SUM.": for example, pnl.SUM.app2 must belong to
				// group app2.
				assertEquals(measure.getName().substring("pnl.SUM.".length()), measure.getGroup());
			}
		}
		// Both applications' cubes have a Desk column, so the Desk dimension belongs to both
		// measure groups.
		assertEquals(set("app1", "app2"), cluster.query.getMostRecentVersion().getDimensions().stream().filter(d -> d.getName().equals("Desk"))
				.findFirst().get().getDimensionInfo().getGroups());
	}

	@Test
	public void monitorAgentReportsTheDataCubes() throws Exception {
		cluster.monitor = true;
		cluster.startQueryCube(Collections.singletonList("app"), new Properties());
		cluster.startDataCube("data1", "app", csv("data1", "Desk,pnl", "D1,10"));
		cluster.startDataCube("data2", "app", csv("data2", "Desk,pnl", "D2,3"));
		cluster.awaitDataCubes(Arrays.asList("data1", "data2"));

		final String report = cluster.describe();
		assertTrue(report, report.contains("Data cubes (count=2)"));
		for (String cube : Arrays.asList("data1", "data2")) {
			// One line per data cube in each table: what the query node received, what the data node sent
			assertTrue(report, report.matches("(?s).*\\|true +\\|" + cube + " +\\|127\\.0\\.0\\.1:\\d+ +\\|" + cube + " .*Total received=1; pending=0.*"));
			assertTrue(report, report.matches("(?s).*\\|true +\\|\\d+ +\\|" + cube + " +\\|127\\.0\\.0\\.1:\\d+ +\\|" + cube + " .*Total sent=1.*"));
		}
	}
}
