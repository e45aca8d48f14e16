package com.selsaren.messenger.jgroups.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;

import javax.management.ObjectName;

import org.junit.Test;

/**
 * The shared {@link GossipRouter} runs while at least one parent has registered with it.
 */
public class GossipRouterTest {

	static boolean accepts(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void runsFromTheFirstParentToTheLast() throws Exception {
		int port;
		// The free port is released at once so that the router can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		GossipRouter router = new GossipRouter("127.0.0.1", port);
		// The parents serve only as keys for registration.
		Object first = new Object(), second = new Object();

		router.start(first);
		assertTrue(router.running());
		assertTrue(accepts(port));
		router.start(second);

		router.stop(first);
		// Stopping a parent that is no longer registered leaves the count unchanged.
		router.stop(first); // already gone: does not count twice
		assertTrue(router.running());
		assertTrue(accepts(port));

		router.stop(second);
		assertFalse(router.running());
		assertFalse(accepts(port));
		// The last stop also unregisters the JMX bean, so a later start can register it again.
		assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("jgroups:name=GossipRouter")));

		// A parent can start it again
		router.start(first);
		assertTrue(accepts(port));
		router.stop(first);
	}
}
