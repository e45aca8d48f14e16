/*
 * Starts a query cube with removalDelay 0 over data1 and a data2 whose CSV each test chooses, then
 * runs drillthroughs on the query cube's most recent version. Rows become strings through
 * Arrays.toString and are gathered in a sorted set, so expected rows read as "[EUR, D1, 10,
 * data1]", the last column being the cube that holds the row. With a zero removal delay a stopped
 * cube's rows disappear without waiting.
 */
package com.selsaren.example;

import static org.junit.Assert.assertEquals;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The query cube answers drillthroughs with the rows of the data cubes, under one set of headers.
 */
public class DrillthroughTest extends AClusterTest {

	static Set<String> rows(List<Object[]> rows) {
		// Identical rows collapse into one entry of the set, so the assertions cannot count
		// duplicates.
		return rows.stream().map(Arrays::toString).collect(Collectors.toCollection(TreeSet::new));
	}

	void start(String data2Header, String... data2Lines) throws Exception {
		final Properties properties = new Properties();
		properties.setProperty("removalDelay", "0");
		cluster.startQueryCube(Collections.singletonList("app"), properties);
		cluster.startDataCube("data1", "app", csv("data1", "Desk,Currency,pnl", "D1,EUR,10", "D2,USD,5"));
		// Puts the header in front of the lines: start("Desk,Book,qty", "D3,B1,7") gives the CSV
		// lines "Desk,Book,qty" and "D3,B1,7".
		final String[] lines = new String[data2Lines.length + 1];
		lines[0] = data2Header;
		System.arraycopy(data2Lines, 0, lines, 1, data2Lines.length);
		cluster.startDataCube("data2", "app", csv("data2", lines));
		cluster.awaitDataCubes(Arrays.asList("data1", "data2"));
	}

	IDrillthroughExecutor executor() {
		return ((ActivePivotVersion) cluster.query.getMostRecentVersion()).getSession().getDrillthroughExecutor();
	}

	@Test
	public void rowsOfTheDataCubesFollowTheirCommitsAndStops() throws Exception {
		start("Desk,Currency,pnl", "D2,EUR,3");
		final List<IDrillthroughUpdate> updates = new CopyOnWriteArrayList<>();
		cluster.registerContinuousDrillthrough(updates::add);
		assertEquals(set("[EUR, D1, 10, data1]", "[USD, D2, 5, data1]", "[EUR, D2, 3, data2]"),
				rows(DistributedCluster.drillthrough(cluster.query.getMostRecentVersion())));
		// The registration alone delivers one update, holding the initial rows.
		assertEquals(1, updates.size());

		cluster.commit("data1", csv("data1.later", "Desk,Currency,pnl", "D4,JPY,1"));
		// The commit reaches the listener asynchronously, so the test waits for the second update.
		await(() -> updates.size() == 2);
		// The second update's added rows hold every current row, the three earlier ones as well as
		// the committed D4 row.
		assertEquals(set("[EUR, D1, 10, data1]", "[USD, D2, 5, data1]", "[JPY, D4, 1, data1]", "[EUR, D2, 3, data2]"),
				rows(updates.get(1).getAddedRows().stream().map(r -> r.getContent()).collect(Collectors.toList())));

		cluster.stopDataCube("data2");
		assertEquals(set("[EUR, D1, 10, data1]", "[USD, D2, 5, data1]", "[JPY, D4, 1, data1]"),
				rows(DistributedCluster.drillthrough(cluster.query.getMostRecentVersion())));
	}

	@Test
	public void headersOfCubesWithDifferentHierarchiesMergeInOrder() throws Exception {
		start("Desk,Book,qty", "D3,B1,7");
		final List<ILocation> top = Collections.singletonList(DistributedCluster.topLocation(cluster.query.getMostRecentVersion()));
		// The union of both cubes' fields comes out in String order, capitals first: Book,
		// Currency, Desk, then pnl and qty.
		assertEquals(Arrays.asList("Book", "Currency", "Desk", "pnl", "qty"),
				executor().executeHeaders(top, null, false).stream().map(IDrillthroughHeader::getName).collect(Collectors.toList()));
		// Each row has a value under each header, N/A where its cube lacks the field
		assertEquals(set("[N/A, EUR, D1, 10, N/A, data1]", "[N/A, USD, D2, 5, N/A, data1]", "[B1, N/A, D3, N/A, 7, data2]"),
				rows(DistributedCluster.drillthrough(cluster.query.getMostRecentVersion())));
	}

	@Test
	public void drillthroughOnAMemberReturnsOnlyItsRows() throws Exception {
		start("Desk,Currency,pnl", "D2,EUR,3", "D3,GBP,4");
		// One coordinate path per hierarchy: the first goes from the ALL member down to D2, the
		// second stays at ALL, so the rows of D2 from both cubes match.
		final Location d2 = new Location(new Object[][] { { HierarchiesUtil.ALL_MEMBER, "D2" }, { HierarchiesUtil.ALL_MEMBER } });
		assertEquals(set("[USD, D2, 5, data1]", "[EUR, D2, 3, data2]"), rows(executor().execute(new DrillthroughQuery(Collections.singletonList(d2), null))));
	}
}
