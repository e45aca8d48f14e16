package com.selsaren.messenger.jgroups.impl;

import com.selsaren.distribution.impl.MessengerUtil;
import com.selsaren.logging.MessagesDistribution;
import com.syvirel.fwk.QuartetRuntimeException;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;

import org.jgroups.annotations.ManagedOperation;
import org.jgroups.jmx.JmxConfigurator;
import org.jgroups.util.Util;

/**
 * Extension of JGroups {@link org.jgroups.stack.GossipRouter}.
 * <p>
 * {@link #getInstance()} returns a static and global per-JVM instance. The parents using it are tracked, and the
 * router is stopped once the last of them is unregistered.
 * <p>
 * System property {@link #ENABLE} is used to enable the gossip router. It is 'false' by default. 
 * <p>
 * System property {@link #PORT} is used to define the listening TCP port for the gossip router. It is '12001' by default.
 */
public class GossipRouter extends org.jgroups.stack.GossipRouter {
	private static final transient Logger LOGGER = MessagesDistribution.getLogger(GossipRouter.class);
	
	/**
	 * Property prefix for the gossip router functionality
	 */
	public static final String PREFIX = "qfs.distribution.gossip.router.";
	
	/**
	 * Property to set the TCP port where the gossip router will be listening
	 */
	public static final String PORT = PREFIX + "port";
	
	/**
	 * Property to set when we enable or not the gossip router functionality
	 */
	public static final String ENABLE = PREFIX + "enable";
	
	/**
	 * Whether the gossip router functionality is enabled, read from {@link #ENABLE}
	 */
	protected static final boolean enabled = Boolean.parseBoolean(System.getProperty(ENABLE, String.valueOf(false)));
	
	/**
	 * Default port is 12001
	 */
	protected static final int DEFAULT_PORT = 12001;
	
	/**
	 * Main shared instance of gossip router
	 */
	protected static GossipRouter MAIN_INSTANCE;
	
	/**
	 * Set of parents registered against this router
	 */
	protected Set<Object> registrations;
	
	/**
	 * Get the global shared instance of the {@link GossipRouter}.
	 * Be careful to start and stop it with {@link #start(Object)} and {@link #stop(Object)}
	 */
	public synchronized static GossipRouter getInstance() {
		// The port property is read only when the instance is first created, so later changes to
		// it have no effect. A non-numeric value makes Integer.parseInt throw a
		// NumberFormatException here.
		GossipRouter instance = MAIN_INSTANCE;
		if (instance == null) {
			String prop = System.getProperty(PORT);
			int port = DEFAULT_PORT;
			if (prop != null) {
				port = Integer.parseInt(prop);
			}

			instance = MAIN_INSTANCE = new GossipRouter(MessengerUtil.WILDCARD_ADDRESS, port);
		}

		return instance;
	}
	
	/**
	 * Use system properties to return if we enable the gossip router functionality or not.
	 */
	public static boolean enabled() {
		return enabled;
	}
	
	/**
	 * Constructor
	 * @param bind_addr
	 * @param local_port
	 */
	public GossipRouter(String bind_addr, int local_port) {
		super(bind_addr, local_port);
		
		// Do not enable jmx
		this.jmx(false);
		
		// Parents are compared by reference, so two parents that are equal() still count as
		// separate registrations. Registering the same parent twice counts once.
		this.registrations = Collections.newSetFromMap(new IdentityHashMap<>());
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.jgroups.stack.GossipRouter#start()
	 */
	@ManagedOperation(description = "Lifecycle operation. Called after create(). When this method is called, the managed attributes have already been set. Brings the Router into a fully functional state.")
	@Override
	public void start() throws Exception {
		boolean isRunning = this.running.get();
		
		// Ensure single start
		super.start();
		
		if (!isRunning) {
			LOGGER.log(Level.INFO, "GossipRouter listening on " + localAddress());
		}
	}
	
	/**
	 * Registers the given parent and starts the global per-JVM router if necessary.
	 * @param parent
	 */
	public synchronized void start(Object parent) {
		try {
			// The state is read before starting so that the management registration below happens
			// only on the stopped-to-running transition.
			boolean isRunning = this.running.get();
			
			// Ensure single start
			start();
			
			// If the registration fails, the exception is wrapped and the parent is never added,
			// so a failed start leaves no registration to release.
			if (!isRunning) {
				MBeanServer server = ManagementFactory.getPlatformMBeanServer();
				if (server != null) {
					JmxConfigurator.register(this, server, "jgroups:name=GossipRouter");
				}
			}
		} catch (Exception e) {
			throw new QuartetRuntimeException("Cannot start GossipRouter", e);
		}
		
		registrations.add(parent);
	}
	
	/*
	 * Closes the server if the router is running.
	 */
	@ManagedOperation(description = "Always called before destroy(). Closes connections and frees resources")
	public void stop() {
		// Only the caller that flips running from true to false closes the server. Repeated or
		// concurrent calls return without doing anything.
		if (!running.compareAndSet(true, false)) {
			return;
		}

		Util.close(server);

		LOGGER.log(Level.INFO, "GossipRouter has been stopped.");
	}
	
	/**
	 * Unregisters the given parent and stops the global per-JVM router, and removes its management registration, once no parent is left.
	 * @param parent
	 */
	public synchronized void stop(Object parent) {
		// remove() returns false for a parent that was never registered. Such a call never stops
		// the router, even if the set is already empty.
		if (registrations.remove(parent) && registrations.size() == 0) {
			stop();
			try {
				JmxConfigurator.unregister(this, ManagementFactory.getPlatformMBeanServer(), "jgroups:name=GossipRouter");
			} catch (Exception e) {
				throw new QuartetRuntimeException("Cannot stop GossipRouter", e);
			}
		}
	}
}
