/*
 * A static setup starts the query node and two data nodes once for the whole class and waits until
 * each sees only nodes of the other type. The tests run in name order because they share that
 * cluster and some change it: d_ stops data2, so a_ to c_ must come first, and both e_ tests run
 * with data1 alone. WhoAreYou answers with the address of the node that ran it, Leavers records on
 * the query node who left, and noDiscovery makes every query node refuse discoveries.
 */
package com.selsaren.messenger.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.definitions.impl.ClusterDefinition;
import com.selsaren.definitions.impl.DataClusterDefinition;
import com.selsaren.definitions.impl.MessengerDefinition;
import com.selsaren.definitions.impl.QueryClusterDefinition;
import com.selsaren.distribution.impl.MessengerUtil;
import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.IClusterView;
import com.selsaren.messenger.IDistributedHierarchyManager;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.impl.ABroadcastMessage;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.impl.ActivePivotBase;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.fwk.AgentException;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A query messenger and two data messengers, created through {@link MessengerUtil#createMessenger} and the plugin
 * registration, join one cluster on 127.0.0.1 and exchange messages.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NettyMessengerTest {

	/** Answers the name of the node it runs on; fails there if asked to. */
	public static class WhoAreYou extends ABroadcastMessage<IActivePivotSession, String, String, Void> {
		private static final long serialVersionUID = 1L;

		/**
		 * Null by default, and getCurrentAddress().equals(null) is false, so a message built
		 * without a name fails nowhere.
		 */
		protected String failOn;

		/**
		 * Used when the message is read back from the stream; readExternal then fills failOn.
		 */
		public WhoAreYou() {
		}

		public WhoAreYou(String failOn) {
			this.failOn = failOn;
		}

		@Override
		protected CompletionStage<String> computeAsync(IActivePivotSession session) {
			// The failure is thrown directly rather than returned as a failed stage;
			// c_failureOnADataNodeComesBack shows it still reaches the sender.
			if (getCurrentAddress().equals(failOn))
				throw new IllegalStateException("failure on " + failOn);
			return CompletableFuture.completedFuture(getCurrentAddress());
		}

		@Override
		public String processReplies(Collection<IBroadcastResult<String>> answers) {
			// Sorting before joining gives "data1,data2" whatever order the answers arrive in.
			return answers.stream().map(IBroadcastResult::getAnswer).sorted().collect(Collectors.joining(","));
		}

		@Override
		public IBroadcastMessage<IActivePivotSession, String, String, Void> copyForRemoteExecution() {
			// Execution never changes the message, so the same instance can be sent.
			return this;
		}

		@Override
		public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
			super.writeExternal(out);
			// failOn is written after the superclass's fields and read back in the same order at
			// readExternal.
			out.writeObject(failOn);
		}

		@Override
		public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
			super.readExternal(in);
			failOn = (String) in.readObject();
		}
	}

	/** Records the members that leave the cluster. */
	static class Leavers extends ADistributedAgent {
		private static final long serialVersionUID = 1L;
		/**
		 * The membership callback adds to this list while the test thread polls it, hence a
		 * concurrent list.
		 */
		final List<String> left = new CopyOnWriteArrayList<>();

		@Override
		public void onMembersChanged(IClusterView view, Set<IAddress> joiners, Set<IAddress> leavers, String message) {
			leavers.forEach(a -> left.add(a.getAddress()));
		}
	}

	/**
	 * Set once by startCluster and shared by every test.
	 */
	static IDistributedMessenger<IActivePivotSession> query, data1, data2;
	static final Leavers leavers = new Leavers();

	static Properties properties(String name) {
		Properties p = new Properties();
		p.setProperty("logicalAddress", name);
		// Every node gets the same short retry period and a single hello trial; logicalAddress is
		// the name that appears in the other nodes' views and that members compares against.
		p.setProperty("retryUnvailableInstancesPeriod", "2");
		p.setProperty("helloMessageNumberTrials", "1");
		return p;
	}

	static IDistributedMessenger<IActivePivotSession> create(String name, IAddress.NodeType type, Properties properties) {
		// A data node joins with application "app"; a query node's definition takes only the
		// cluster name.
		ClusterDefinition cluster = type == IAddress.NodeType.DATA ? new DataClusterDefinition("cluster", "app", null) : new QueryClusterDefinition("cluster");
		cluster.setMessengerDefinition(new MessengerDefinition(IDistributedMessenger.DEFAULT_PLUGIN_KEY, properties));
		return MessengerUtil.createMessenger(new MultiVersionActivePivot(new ActivePivotBase(name, null)), type, cluster);
	}

	static IDistributedMessenger<IActivePivotSession> start(String name, IAddress.NodeType type) throws AgentException {
		Properties p = properties(name);
		IDistributedMessenger<IActivePivotSession> m = create(name, type, p);
		// init must run with the properties before start.
		m.init(p);
		m.start();
		return m;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks the condition before each 100 ms sleep, so it returns at once if already true,
		// and fails after about 30 seconds.
		for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				fail("Condition not met in time");
	}

	static Set<String> members(IDistributedMessenger<?> m) {
		IClusterView view = m.getView();
		// A messenger has no view before it joins; the empty set keeps await polling instead of
		// throwing.
		return view == null ? Collections.emptySet() : view.getClusterMembers();
	}

	/** Takes no discovery: the data nodes will say hello again later. */
	static IDistributedHierarchyManager noDiscovery() {
		// The handler ignores the method and its arguments and answers false to every call.
		return (IDistributedHierarchyManager) Proxy.newProxyInstance(
				NettyMessengerTest.class.getClassLoader(), new Class<?>[] { IDistributedHierarchyManager.class }, (proxy, method, args) -> false);
	}

	@BeforeClass
	public static void startCluster() throws Exception {
		query = start("query", IAddress.NodeType.QUERY);
		// Installed before the data nodes start, so their first hello already meets the refusal.
		query.setMessageContext(IDistributedHierarchyManager.class, noDiscovery());
		// Registered before the data nodes start, so every later departure is recorded.
		query.register(leavers);
		data1 = start("data1", IAddress.NodeType.DATA);
		data2 = start("data2", IAddress.NodeType.DATA);
		// Each node sees the nodes of the other type.
		await(() -> members(query).equals(new HashSet<>(Arrays.asList("data1", "data2"))));
		await(() -> members(data1).equals(Collections.singleton("query")) && members(data2).equals(Collections.singleton("query")));
	}

	@AfterClass
	public static void stopCluster() throws Exception {
		// Data nodes stop before the query node; data2 has already been stopped by d_ and is
		// stopped again here.
		for (IDistributedMessenger<?> m : Arrays.asList(data1, data2, query))
			m.stop();
	}

	@Test
	public void a_broadcastCombinesTheAnswersOfAllDataNodes() throws Exception {
		assertEquals("data1,data2", query.broadcast(new WhoAreYou(), 10_000));
		// From a data node the broadcast reaches only the query node.
		assertEquals("query", data1.broadcast(new WhoAreYou(), 10_000));
	}

	@Test
	public void b_messageToANamedNodeReachesOnlyIt() throws Exception {
		// Only the named node runs the message, so the combined answer is data2 alone.
		assertEquals("data2", query.sendMessage(new WhoAreYou(), Collections.singleton("data2"), 10_000));
	}

	@Test
	public void c_failureOnADataNodeComesBack() throws Exception {
		try {
			query.broadcast(new WhoAreYou("data1"), 10_000);
			fail("The failure of data1 must come back");
		} catch (ExecutionException e) {
			// The ExecutionException's cause carries the remote failure as its first suppressed
			// exception, whose cause is the IllegalStateException thrown by computeAsync on data1.
			Throwable remote = e.getCause().getSuppressed()[0].getCause();
			assertTrue(String.valueOf(remote), remote instanceof IllegalStateException && remote.getMessage().equals("failure on data1"));
		}
	}

	@Test
	public void d_stoppedDataNodeLeavesTheView() throws Exception {
		// From here on the cluster holds data1 and the query node only.
		data2.stop();
		await(() -> members(query).equals(Collections.singleton("data1")));
		await(() -> leavers.left.contains("data2"));
		assertEquals("data1", query.broadcast(new WhoAreYou(), 10_000));
	}

	@Test
	public void e_queryNodeThatLeavesIsNoLongerRetried() throws Exception {
		Properties p = properties("query2");
		IDistributedMessenger<IActivePivotSession> query2 = create("query2", IAddress.NodeType.QUERY, p);
		query2.setMessageContext(IDistributedHierarchyManager.class, noDiscovery());
		query2.init(p);
		query2.start();
		// Read directly from data1's messenger, which this same-package test can reach.
		Set<IAddress> unavailable = ((ADistributedMessenger<?>) data1).unavailableInstances;
		await(() -> members(data1).contains("query2"));
		IAddress address = data1.getView().getAddressFromName("query2");
		// query2 refuses discovery, so data1 counts it as unavailable and keeps retrying it.
		await(() -> unavailable.contains(address));

		query2.stop();
		// Once query2 leaves, data1 drops it from the instances it retries.
		await(() -> !unavailable.contains(address));
	}

	@Test
	public void e_noFreePortInPortRange() throws Exception {
		// Port 0 picks a free port; the socket stays open for the whole try, so that port is taken
		// while data3 starts.
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Properties p = properties("data3");
			// A range of the form "p:p" allows that single taken port.
			p.setProperty("portRange", taken.getLocalPort() + ":" + taken.getLocalPort());
			IDistributedMessenger<IActivePivotSession> m = create("data3", IAddress.NodeType.DATA, p);
			m.init(p);
			try {
				m.start();
				fail("No port is free");
			} catch (AgentException e) {
				Throwable t = e;
				// Walks down the cause chain; String.valueOf turns a null message into "null" so
				// startsWith never throws.
				while (t != null && !String.valueOf(t.getMessage()).startsWith("Unable to open a port on 127.0.0.1"))
					t = t.getCause();
				assertTrue("The transporter's error is reported", t != null);
			} finally {
				// Stopped in finally even though start failed.
				m.stop();
			}
		}
	}
}
