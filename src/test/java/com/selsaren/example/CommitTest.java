package com.selsaren.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaren.messenger.IDistributedAgent;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.messenger.impl.DataInstanceDistributionManager;
import com.selsaren.pivot.impl.MultiVersionDataActivePivot;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The commits and the departures of data cubes follow through to the query cube.
 */
public class CommitTest extends AClusterTest {

	Set<String> desks() {
		// Level 1 holds the desks under the ALL member.
		return cluster.query.getMostRecentVersion().getHierarchies().stream().filter(h -> h.getName().equals("Desk"))
				.flatMap(h -> ((IAxisHierarchy) h).retrieveMembers(1).stream()).map(IMember::getName).collect(Collectors.toCollection(TreeSet::new));
	}

	IDistributedMessenger<IActivePivotSession> messenger(String cube) {
		return ((MultiVersionDataActivePivot) cluster.dataSchemas.get(cube).retrieveActivePivot(cube)).getMessenger();
	}

	void startCluster(String removalDelay) throws Exception {
		final Properties properties = new Properties();
		// The test below treats "2" as 2000 ms.
		properties.setProperty("removalDelay", removalDelay);
		cluster.startQueryCube(Collections.singletonList("app"), properties);
		cluster.startDataCube("data1", "app", csv("data1", "Desk,pnl", "D1,10", "D2,5"));
		cluster.startDataCube("data2", "app", csv("data2", "Desk,pnl", "D2,3", "D3,4"));
		cluster.awaitDataCubes(Arrays.asList("data1", "data2"));
	}

	@Test
	public void commitAndStopFollowThrough() throws Exception {
		startCluster("0");
		// Noted before the commit, so the commit must raise the epoch.
		final long epoch = cluster.query.getMostRecentVersion().getEpochId();

		// The commit waits for the query cube's acknowledgement: its member is there when it returns.
		cluster.commit("data1", csv("data1.later", "Desk,pnl", "D4,1"));
		assertEquals(set("D1", "D2", "D3", "D4"), desks());
		assertTrue(cluster.query.getMostRecentVersion().getEpochId() > epoch);

		// D3 was only in data2; D2 is in data1 too
		cluster.stopDataCube("data2");
		// Checked right after the stop, with no wait: the removal delay is 0.
		assertEquals(set("D1", "D2", "D4"), desks());
	}

	@Test
	public void removalWaitsForTheDelayAndARejoinCancelsIt() throws Exception {
		startCluster("2");
		// data2 leaves and comes back within the delay: its members stay
		messenger("data2").restart();
		// Longer than the 2 s delay, so a pending removal would have taken effect by now.
		Thread.sleep(3000);
		assertEquals(set("D1", "D2", "D3"), desks());

		// The stop may take a while to return (JGroups closes its channel): the delay counts from before it
		final long stopping = System.currentTimeMillis();
		cluster.dataSchemas.remove("data2").stop();
		await(() -> desks().equals(set("D1", "D2")));
		// Measured from before the stop, so time spent stopping counts toward the delay.
		assertTrue("Removed before the delay", System.currentTimeMillis() - stopping >= 2000);
	}

	@Test
	public void epochGapMakesTheDataCubeDiscoveredAgain() throws Exception {
		startCluster("0");
		final IDistributedAgent manager = messenger("data1").getRegisteredAgents().stream().filter(a -> a instanceof DataInstanceDistributionManager)
				.findFirst().get();
		// A commit that the query cube does not receive
		manager.pause();
		// Goes into the datastore while the manager is paused.
		cluster.datastores.get("data1").commit(Collections.singletonList(new Object[] { "D5", 1L }));
		manager.resume();
		// The next commit comes after a gap: the query cube orders a restart and discovers data1 again, with D5
		cluster.datastores.get("data1").commit(Collections.singletonList(new Object[] { "D6", 1L }));
		await(() -> desks().containsAll(set("D5", "D6")));
		// D5 is present although its commit was never received.
		assertEquals(set("D1", "D2", "D3", "D5", "D6"), desks());
	}
}
