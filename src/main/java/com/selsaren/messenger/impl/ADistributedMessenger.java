package com.selsaren.messenger.impl;

import com.selsaren.concurrent.IAction;
import com.selsaren.concurrent.locks.impl.TryLock;
import com.selsaren.distribution.impl.MessengerUtil;
import com.selsaren.distribution.security.IAuthenticatedBroadcastMessage;
import com.selsaren.distribution.security.IDistributedSecurityManager;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.ICancellableResultMessage;
import com.selsaren.messenger.IClusterView;
import com.selsaren.messenger.ICurrentInstanceAware;
import com.selsaren.messenger.IDistributedAgent;
import com.selsaren.messenger.IDistributedExecutorService;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.pool.impl.QFSPools;
import com.syvirel.biz.pivot.ISessionProvider;
import com.syvirel.biz.pivot.definitions.IClusterDefinition;
import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.AAtomicAgent;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jgroups.Message;

/**
 * This is the base class for a messenger implementation based on JGroups. It provides a set of common operations
 * that are used for every implementation of a messenger.
 *
 * @param <SessionType> the type of session handled by this messenger.
 */
public abstract class ADistributedMessenger<SessionType> extends AAtomicAgent implements IDistributedMessenger<SessionType> {

	private static final long serialVersionUID = 1L;

	private static final transient Logger DIST_LOGGER = MessagesDistribution.getLogger(ADistributedMessenger.class);

	public static final long DEFAULT_MESSAGE_TIMEOUT = 30000L;
	/**
	 * This is the total number of hello attempts, not the retries after the first.
	 */
	public static final int	DEFAULT_NUMBER_TRIALS = 10;
	/**
	 * This is in milliseconds, since it is passed as the sendMessage timeout: 2000 means 2 s.
	 */
	public static final long DEFAULT_TIMEOUT_TRIAL = 2000L;
	/**
	 * This is in seconds, since doStart schedules the retry job with TimeUnit.SECONDS.
	 */
	public static final long DEFAULT_RETRY_UNAVAILABLE_INSTANCES_PERIOD = 60;

	/**
	 * The ID of the messenger.
	 */
	protected final String id;
	/**
	 * The ID of the cluster to which this instance belongs.
	 */
	protected final String clusterId;

	/**
	 * The last view received by the messenger.
	 */
	protected volatile IClusterView lastClusterView;

	/**
	 * The set of instances known to the messenger that are not currently available
	 * (did not reply to the hello message)
	 */
	protected final Set<IAddress> unavailableInstances = Collections.synchronizedSet(new HashSet<IAddress>());

	/**
	 * The session provider.
	 */
	protected final ISessionProvider<SessionType> sessionProvider;

	/**
	 * The pool handling all asynchronous and distributed tasks.
	 */
	protected final IDistributedExecutorService pool;

	/**
	 * All {@link IDistributedAgent}s registered to this messenger.
	 */
	protected final Set<IDistributedAgent> registeredAgents;

	/**
	 * The local contexts handled by this messenger.
	 */
	protected final Map<Class<?>, Object> localContexts;

	/**
	 * Lock to synchronize the state transitions of the messenger.
	 */
	protected final ReentrantLock stateLock;

	/**
	 * Scheduled job that is trying to contact again unavailable instances
	 */
	protected ScheduledFuture<?> retryUnavailableInstancesFuture;

	/**
	 * The default timeout for broadcast messages.
	 */
	protected long messageTimeout = DEFAULT_MESSAGE_TIMEOUT;

	/** Property: number of trials for initializing a new instance */
	protected int helloMessageNumberTrials;

	/** Property: timeout for trials for initializing a new instance */
	protected long helloMessageTimeout;

	/** Property: delay between each attempt to contact again unavailable instances */
	protected long retryUnavailableInstancesPeriod;

	/**
	 * The context value manager that contains the session to check for security credentials.
	 */
	protected IContextValueManager contextValueManager;

	/** Security manager allowing to write and read security token in message */
	protected IDistributedSecurityManager securityManager;

	/**
	 * The cluster definition this instance of messenger is linked to
	 */
	protected IClusterDefinition clusterDefinition;

	/**
	 * The messenger logical address
	 */
	protected String logicalAddress = null;

	/**
	 * Serialization timeout of discovery messages (in milliseconds) - disabled if <= 0
	 */
	protected long initial_discoveries_serialization_timeout = -1;

	/**
	 * Serialization timeout of query messages (in milliseconds) - disabled if <= 0
	 */
	protected long queries_serialization_timeout = -1;

	/**
	 * The interval between each check of the message future, to see if it should be canceled
	 */
	protected long interruptionCheckInterval = -1;

	/**
	 * Constructs the distributed messenger
	 *
	 * @param id                      ID of the messenger
	 * @param sessionProvider         session provider
	 * @param clusterDefinition       cluster definition
	 */
	public ADistributedMessenger(
		final String id,
		final ISessionProvider<SessionType> sessionProvider,
		final IClusterDefinition clusterDefinition) {
		// clusterDefinition must not be null; its id and messenger definition are read here.
		this.id = id;
		this.clusterId = clusterDefinition.getId();
		this.clusterDefinition = clusterDefinition;

		this.sessionProvider = sessionProvider;

		// Create the thread pool
		this.pool                  = new DistributedExecutorService();
		this.registeredAgents      = Collections.newSetFromMap(new ConcurrentHashMap<IDistributedAgent, Boolean>());
		this.localContexts         = new HashMap<>();
		this.lastClusterView       = IClusterView.INITIAL_VIEW;
		// getLogicalAddress is overridable and runs during construction, before any subclass field
		// initialiser or constructor body.
		this.logicalAddress        = this.getLogicalAddress(this.clusterDefinition.getMessengerDefinition().getProperties());

		this.stateLock = new ReentrantLock();
	}

	@Override
	public IDistributedExecutorService getExecutorService() {
		return pool;
	}


	/**
	 * Allows implementations to connect their underlying messenger.
	 *
	 * @throws Exception if something goes wrong during the connection.
	 */
	protected abstract void connect() throws Exception;

	/**
	 * Allows implementations to properly disconnect their underlying messenger.
	 *
	 * @throws Exception if something goes wrong during the disconnection.
	 */
	protected abstract void disconnect() throws Exception;

	/**
	 * Start communications to newly-arrived members. Send hello message only to new members and announce new cluster
	 * members.
	 *
	 * @param view                   the new {@link IClusterView} to publish to this messenger
	 * @param addedMemberAddresses   the addresses of the new members published by this messenger
	 * @param removedMemberAddresses the addresses of the removed members published by this messenger.
	 * @param numRetries             the number of retries for sending hello messages.
	 * @param messageTimeout         the time-out for waiting reponses since the hello messages are sent.
	 */
	public void ensureMembersCommunication(
			final IClusterView view,
			final Set<IAddress> addedMemberAddresses,
			final Set<IAddress> removedMemberAddresses,
			final int numRetries,
			final long messageTimeout) {
		// Removed members leave the unavailable set even when the method returns early below.
		if (removedMemberAddresses != null) {
			removedMemberAddresses.forEach(address -> this.unavailableInstances.remove(address));
		}

		// Nothing is sent from a query node, while the local address is null, or when there are no
		// new members.
		IAddress localAddress = this.getAddress();
		if (localAddress == null || localAddress.getNodeType() == IAddress.NodeType.QUERY || addedMemberAddresses == null
				|| addedMemberAddresses.isEmpty()) {
			return;
		}

		// start is taken once, so the elapsed time logged after a successful send includes all
		// failed attempts. From here on, the cluster definition must be an IDataClusterDefinition,
		// or the cast below throws ClassCastException.
		final long start = System.nanoTime();

		// Build and send the HelloMessage
		final HelloMessage<SessionType> message = new HelloMessage<>(((IDataClusterDefinition) clusterDefinition).getApplicationId());
		int tries = 0;

		// Every attempt sends the same message object. numRetries is the total number of attempts:
		// with the default 10, attempts 0 to 9 are made and the tenth failure throws
		// QuartetRuntimeException to the caller. A value of 0 or 1 gives a single attempt. There
		// is no pause between attempts apart from the send timeout.
		while (true) {
			try {
				DIST_LOGGER.fine(getAddressAsString() + " Try #" + tries + " HelloMessage");

				this.sendHelloMessage(view, addedMemberAddresses, message, start);
				break;
			} catch (Exception e) {
				// Check whether the last view is still the one before the
				// timeout
				final IClusterView latestView = this.getView();

				// A view that changed or went away ends the loop without an error, and nothing is
				// marked unavailable. Contacting the members again is left to the next view
				// change.
				if (latestView == null || latestView.getViewId() != view.getViewId()) {
					if (latestView == null) {
						DIST_LOGGER.log(Level.INFO, buildLogMessage("The messenger is disconnected from the cluster, broadcasting "+message+" aborted."), e);
					}
					// If not, we are supposed to receive a view change
					// notification at some point, which will tigger a retry.
					break;
				} else {
					// Still in the same view, retry until we meet the
					// maximal number of retries.
					if (++tries < numRetries) {
						DIST_LOGGER.log(Level.FINE, buildLogMessage("Failed [" + message + "]. Retrying."), e);
					} else {
						DIST_LOGGER.log(Level.SEVERE, buildLogMessage("HelloMessage [" + message + "] could not be transmitted"), e);
						// No retry left: give up
						throw new QuartetRuntimeException(this + " could not connect to remote instances", e);
					}
				}
			}
		}
	}

	/**
	 * Ensures the Messenger is still connected to his cluster
	 *
	 * @throws QuartetRuntimeException if it fails
	 */
	protected abstract void ensureConnected() throws QuartetRuntimeException;

	/**
	 * Send the hello message.
	 *
	 * @param view                   The {@link IClusterView} required to access remote cluster members
	 * @param addedMemberAddresses   The addresses of the new members published by this messenger
	 * @param message                The hello message to transmit
	 * @param start                  The starting time of the operation
	 */
	protected void sendHelloMessage(final IClusterView view, final Set<IAddress> addedMemberAddresses, final HelloMessage<SessionType> message, final long start) throws Exception {

		List<String> addressees = addedMemberAddresses.stream().map(a -> a.getAddress()).collect(Collectors.toList());

		// Send the message to the added cluster members and wait for the replies
		// address name of the member and the HelloMessageAnswer
		DIST_LOGGER.log(Level.INFO, buildLogMessage("Sending HelloMessage to "+addressees));
		// Replies are keyed by member address name. A null answer means that member did not reply
		// in time.
		final Map<String, HelloMessage.HelloMessageAnswer> result = this.sendMessage(message, addressees, this.helloMessageTimeout);

		final long elapsed = System.nanoTime() - start;
		DIST_LOGGER.log(Level.INFO, buildLogMessage(message + " successfully transmitted in " + MessageUtil.printTime(elapsed)));

		// With a null or empty result, nothing is marked and no answers are processed. Members
		// absent from the map keep their current place in the unavailable set.
		if (result != null && !result.isEmpty()) {
			// Parse the HelloMessageAnswers
			result.forEach((addressName, answer) -> {
				final IAddress address = view.getAddressFromName(addressName);

				if (answer == null) {
					DIST_LOGGER.log(Level.INFO, addressName + " is not available for now. We'll retry later");
					this.unavailableInstances.add(address);
				} else {
					// This instance might be part of the unavailableInstances
					// since we supply this set in addedMemberAddresses
					// We clear it when we initialize distribution process
					this.unavailableInstances.remove(address);
				}
			});

			// Start the (asynchronous) treatment of the HelloMessageAnswers
			this.pool.submitAction(new RecursiveAction() {
				private static final long serialVersionUID = 1L;

				@Override
				protected void compute() {
					// Answers are handled on the pool, so the caller, for example the view
					// notification action, does not wait for the initial discovery.
					handleHelloMessageAnswers(view, result);
				}
			});
		}
	}

	/**
	 * Treat the {@link HelloMessage.HelloMessageAnswer}s sent by the cluster members which got into the cluster
	 *
	 * @param view   The {@link IClusterView} required to access remote cluster members
	 * @param result The {@link HelloMessage.HelloMessageAnswer}s received
	 */
	protected void handleHelloMessageAnswers(IClusterView view, Map<String, HelloMessage.HelloMessageAnswer> result) {
		// A DataInstanceDistributionManager must have been registered through setMessageContext
		// beforehand; otherwise this throws on the pool thread.
		DataInstanceDistributionManager manager = getMessageContext(DataInstanceDistributionManager.class);
		if (manager == null) {
			throw new QuartetRuntimeException("Could not find context of type " + DataInstanceDistributionManager.class);
		}

		manager.sendAsynchronouslyInitialDiscoveryMessage(view.getViewId(), result);
	}

	@Override
	protected void doInit(IAgent.State previousState, Properties properties) throws AgentException {
		// A null properties object falls back to the defaults below.
		if (properties == null) {
			properties = new Properties();
		}

		super.doInit(previousState, properties);

		// Each value must parse as a number, or NumberFormatException stops init.
		// helloMessageTimeout is in milliseconds, and the retry period is in seconds.
		this.messageTimeout                         = Long.parseLong(properties.getProperty("messengerTimeout", String.valueOf(DEFAULT_MESSAGE_TIMEOUT)));
		this.helloMessageNumberTrials               = Integer.parseInt(properties.getProperty("helloMessageNumberTrials", String.valueOf(DEFAULT_NUMBER_TRIALS)));
		this.helloMessageTimeout                    = Long.parseLong(properties.getProperty("helloMessageTimeout", String.valueOf(DEFAULT_TIMEOUT_TRIAL)));
		this.retryUnavailableInstancesPeriod        = Long.parseLong(properties.getProperty("retryUnvailableInstancesPeriod", String.valueOf(DEFAULT_RETRY_UNAVAILABLE_INSTANCES_PERIOD)));
		this.initial_discoveries_serialization_timeout = Long.parseLong(properties.getProperty("serializationDiscoveryTimeout", "-1"));
		this.queries_serialization_timeout         = Long.parseLong(properties.getProperty("serializationQueryTimeout", "-1"));
		this.interruptionCheckInterval             = Long.parseLong(properties.getProperty("interruptionCheckInterval", "1000"));

		// This is created after the fields above. The context value manager must be set
		// beforehand, or the plugin receives a null security facade.
		this.securityManager = createDistributedSecurityManager();

		// Initialize all the registered agents
		Set<IDistributedAgent> agents = this.getRegisteredAgents();
		// Agents get the same properties the messenger read its own values from.
		for (final IDistributedAgent agent : agents) {
			agent.init(properties);
		}

		if (DIST_LOGGER.isLoggable(Level.FINE) && this.getAddressAsString() != null) {
			DIST_LOGGER.log(Level.FINE, "INFO_INITIALIZED", "Messenger " + this.getAddressAsString());
		}
	}

	@Override
	protected void doStart(IAgent.State previousState) throws AgentException {
		super.doStart(previousState);
		try {
			// The messenger connects before any agent starts. A connect failure leaves agents
			// unstarted and no retry job scheduled.
			this.connect();
		} catch (Exception e) {
			throw new AgentException(e);
		}

		// Start all the registered agents
		Set<IDistributedAgent> agents = this.getRegisteredAgents();
		for (final IDistributedAgent agent : agents) {
			agent.start();
		}

		// This randomizes the retry period per instance around the configured value. The offset is
		// in [0, period/2) and is then added or subtracted. With the default of 60 seconds the
		// period falls between 31 and 89 seconds. The configured period must be at least 2,
		// because nextInt(0) throws IllegalArgumentException.
		final Random rand = new Random();
		final int offset = rand.nextInt((int) (this.retryUnavailableInstancesPeriod / 2));
		final long retryPeriod = rand.nextBoolean() ? this.retryUnavailableInstancesPeriod - offset
				: this.retryUnavailableInstancesPeriod + offset;
		// With an initial delay of 0, the first check runs right after start. The period is in
		// seconds, unlike the millisecond hello timeout.
		this.retryUnavailableInstancesFuture = QFSPools.getSchedulerService().scheduleAtFixedRate(
				new RetryUnavailableInstances(),
				0,
				retryPeriod,
				TimeUnit.SECONDS);

		if (DIST_LOGGER.isLoggable(Level.FINE) && this.getAddressAsString() != null) {
			DIST_LOGGER.log(Level.FINE, "INFO_STARTED", "Messenger " + this.getAddressAsString());
		}
	}

	@Override
	protected void doPause(IAgent.State previousState) throws AgentException {
		// This shares stateLock with doResume and restart. If disconnect throws, agents are not
		// paused and the view is not reset.
		Lock lock = this.stateLock;
		lock.lock();
		try {
			super.doPause(previousState);

			final String localAddress = this.getAddressAsString();

			try {
				disconnect();
			} catch (Exception e) {
				throw new AgentException(e);
			}

			// Pause all the registered agents
			for (final IDistributedAgent agent : this.registeredAgents) {
				agent.pause();
			}

			// The next view is diffed against INITIAL_VIEW, so its members are treated as newly
			// joined and sent hello messages again.
			this.unavailableInstances.clear();
			// Reset the current view to the initial view
			this.lastClusterView = IClusterView.INITIAL_VIEW;

			DIST_LOGGER.log(Level.WARNING, "WARN_MESSENGER_PAUSED", localAddress);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Pause the messenger.
	 * Exposed as a monitoring operation.
	 * @throws AgentException
	 * @return the result message
	 */
	public String externalPause() throws AgentException {
		// The address is read before pause(), which disconnects.
		String localAddress = this.getAddressAsString();
		this.pause();
		return MessageUtil.formMessage("activepivot-distribution", "WARN_MESSENGER_PAUSED", new Object[]{localAddress});
	}
	
	/**
	 * Resume the messenger.
	 * Exposed as a monitoring operation.
	 * @throws AgentException
	 * @return the result message
	 */
	public String externalResume() throws AgentException {
		resume();
		return "Messenger " + this.getAddressAsString() + " successfully resumed.";
	}
	
	/**
	 * Start the messenger.
	 * Exposed as a monitoring operation.
	 * @throws AgentException
	 * @return the result message
	 */
	public String externalStart() throws AgentException {
		this.start();
		return MessageUtil.formMessage("activepivot-distribution", "INFO_STARTED", new Object[]{this.getAddressAsString()});
	}
	
	@Override
	protected void doResume(IAgent.State previousState) throws AgentException {
		Lock lock = this.stateLock;
		lock.lock();
		try {
			super.doResume(previousState);

			try {
				connect();
			} catch (Exception e) {
				throw new AgentException(e);
			}

			// Resume all the registered agents
			for (final IDistributedAgent agent : this.registeredAgents) {
				agent.resume();
			}

			// Log message.
			DIST_LOGGER.log(Level.INFO, "INFO_RESUMED", "Messenger " + this.getAddressAsString());

		} finally {
			lock.unlock();
		}
	}

	@Override
	public void stop() throws AgentException {
		// A second stop only logs.
		if (state.getState() != IAgent.State.STOPPED) {
			super.stop();
		} else {
			DIST_LOGGER.log(Level.FINE, "INFO_STOPPED", "Messenger " + this + " has already been stopped.");
		}
	}

	@Override
	protected void doStop(IAgent.State previousState) throws AgentException {
		super.doStop(previousState);

		final String localAddress = this.getAddressAsString();

		// The retry job is cancelled first, so no new retry task is submitted while disconnecting.
		if (this.retryUnavailableInstancesFuture != null) {
			this.retryUnavailableInstancesFuture.cancel(true);
		}

		try {
			disconnect();
		} catch (Exception e) {
			throw new AgentException(e);
		}

		// Stop all the registered agents
		for (final IDistributedAgent agent : registeredAgents) {
			agent.stop();
		}

		// The pool field is final and is not recreated, so it stays shut down for the rest of this
		// object's life.
		if (null != this.pool) {
			this.pool.shutdownNow();
		}

		// Agents and contexts are cleared after being stopped; a later start has to register them
		// again.
		this.cleanup();

		if (DIST_LOGGER.isLoggable(Level.FINE) && this.getAddressAsString() != null) {
			DIST_LOGGER.log(Level.FINE, "INFO_STOPPED", "Messenger " + localAddress);
		}
	}

	/**
	 * Pauses then resumes the messenger.
	 */
	@Override
	public void restart() {
		// The lock is reentrant, so holding it here across pause and resume keeps other stateLock
		// holders out of the whole pair.
		final Lock lock = this.stateLock;
		lock.lock();
		try {
			// Pause the messenger.
			try {
				this.pause();
			} catch (AgentException e) {
				throw new QuartetRuntimeException("An issue occured while pausing the messenger.", e);
			}

			// Re-start the messenger.
			try {
				this.resume();
			} catch (AgentException e) {
				throw new QuartetRuntimeException("An issue occured while resuming the messenger.", e);
			}

			DIST_LOGGER.log(Level.INFO, buildLogMessage("The messenger rejoined the cluster '" + this.clusterId + "'"));
		} catch (Exception e) {
			// This also catches the QuartetRuntimeException thrown just above, so pause or resume
			// failures arrive wrapped twice.
			throw new QuartetRuntimeException("An issue occured while re-starting the messenger " + this, e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * To be called in <code>doStop</code> when the stopping procedure is finished.
	 * A sub-class may override this method to clear more local information of the agent.
	 */
	protected void cleanup() {
		this.registeredAgents.clear();
		this.localContexts.clear();
		this.lastClusterView = IClusterView.INITIAL_VIEW;

		this.contextValueManager = null;
		this.securityManager     = null;
	}

	/**
	 * Forces the messenger to disconnect itself and to clean its internal values.
	 * This methods shuts down the thread pool used to make the
	 * different communications.
	 */
	public void forceDisconnect() {
		// Disconnect failures are ignored; the pool is shut down and state is cleared in any case.
		try {
			disconnect();
		} catch (Exception e) {
			// Do nothing.
		} finally {
			// Shutdown the pool.
			this.pool.shutdownNow();
			this.cleanup();
		}
	}

	@Override
	public boolean register(IDistributedAgent agent) throws AgentException {
		boolean add = this.registeredAgents.add(agent);
		if (add) {
			// This replays the lifecycle steps the messenger has already gone through, so the new
			// agent ends in the same state. For PAUSED, the agent is initialised, started, then
			// paused. A duplicate returns false with no calls made.
			switch (this.state.getState()) {
				case NONE:
					// Nothing to do
					break;
				case INIT:
					agent.init(this.properties);
					break;
				case STARTED:
					agent.init(this.properties);
					agent.start();
					break;
				case PAUSED:
					agent.init(this.properties);
					agent.start();
					agent.pause();
					break;
				// The agent is already in the set when this throws.
				default:
					throw new AgentException("Illegal state for registering an agent: " + this.state.getState());
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean unregister(IDistributedAgent agent) {
		return this.registeredAgents.remove(agent);
	}

	@Override
	public Set<IDistributedAgent> getRegisteredAgents() {
		// This is a read-only view of the live concurrent set. It reflects later register and
		// unregister calls, and iterating it during changes does not throw
		// ConcurrentModificationException.
		return Collections.<IDistributedAgent>unmodifiableSet(this.registeredAgents);
	}

	/**
	 * Allows to do stuff once a new view has been set. The given view should not have the same id as the previous one
	 * (<code>view.getViewId() != this.getView().getViewId()</code>)
	 *
	 * @param newView   the new {@link IClusterView} published by this messenger
	 * @param fullReset If true, the new view could be completely different from the previous one
	 */
	protected void onNewView(final IClusterView newView, final boolean fullReset) {
		// Create a notification action to update the members' list
		final IAction notificationAction = this.createMembersNotificationAction(newView, fullReset);

		// Make this submission of this action ordered, and launch it off-main thread
		this.submitMembersNotificationActionOnNewView(notificationAction);
	}

	/**
	 * Submits an action created to notify the listeners using {@link IDistributedAgent#onMembersChanged(IClusterView, Set, Set, String)}
	 *
	 * @param notificationAction the action to submit.
	 */
	protected void submitMembersNotificationActionOnNewView(final IAction notificationAction) {
		// Make this submission of this action ordered, and launch it off-main thread
		this.pool.submitOrderedSafeAction(this, notificationAction.getClass(), notificationAction);
	}

	/**
	 * Creates the action that will be submitted every time the view of the cluster has changed
	 *
	 * @param newView   the new cluster view received.
	 * @param fullReset <code>true</code> when the current members should be considered as removed and all the new members should be considered as newly arrived.
	 *
	 * @return The created action.
	 */
	protected IAction createMembersNotificationAction(final IClusterView newView, final boolean fullReset) {
		// Overrides can return another IAction. submitMembersNotificationActionOnNewView uses the
		// action's class as its ordering key.
		return new MembersNotificationAction(newView, fullReset);
	}

	@Override
	public long awaitNewView(final long viewId, final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
		// Fast exit
		IClusterView lastView = this.lastClusterView;
		// This returns at once, with no timeout or connection check, when a later view is already
		// in place. A viewId equal to the current one still waits for the next view.
		if (lastView.getViewId() > viewId) {
			return lastView.getViewId();
		}

		// The timeout is only validated when a wait is actually needed.
		if (timeout <= 0) {
			throw new IllegalArgumentException("Invalid timeout: " + timeout);
		}

		this.ensureConnected();

		// This is a wall-clock deadline; a 5 second timeout gives endTime = now + 5000 ms.
		final long endTime = System.currentTimeMillis() + unit.toMillis(timeout);

		// Wait until we exit this view
		while ((lastView = this.lastClusterView).getViewId() <= viewId) {
			// Waiters sleep on the monitor of the view object they last read.
			// MembersNotificationAction assigns the new view before locking the old one and
			// calling notifyAll. So if a change lands between the loop read and this lock, the id
			// recheck under the monitor sees it, and the thread never waits for a notify that
			// already happened.
			synchronized (lastView) {
				if (lastView.getViewId() == this.lastClusterView.getViewId()) {
					final long waitTime = endTime - System.currentTimeMillis();
					if (waitTime <= 0) {
						throw new TimeoutException();
					}

					// This returns on notifyAll, on timeout, or spuriously. Every case goes back
					// to the loop test, which rereads lastClusterView, and the remaining time is
					// recomputed from endTime.
					lastView.wait(waitTime);
				}
			}
		}

		return lastView.getViewId();
	}

	@Override
	public long awaitViewNotification(final long viewId, final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException {
		// The id is shifted by one, so the call returns as soon as the current view id is at least
		// viewId, including when it already equals it.
		return this.awaitNewView(viewId - 1, timeout, unit);
	}

	public void setContextValueManager(IContextValueManager contextValueManager) {
		this.contextValueManager = contextValueManager;
	}

	/**
	 * @return the instance of {@link IDistributedSecurityManager} that will handle security information
	 * passed as a context value into distributed messages.
	 */
	protected IDistributedSecurityManager createDistributedSecurityManager() {
		final IExtendedPlugin<IDistributedSecurityManager> plugin = Registry.getExtendedPlugin(IDistributedSecurityManager.class);

		final String securityManagerKey = MessengerUtil.getPropertyValue(
				this.clusterDefinition.getMessengerDefinition(),
				"securityMessengerPluginKey",
				"DISTRIBUTED_SECURITY_MANAGER");

		return plugin.valueOf(securityManagerKey).create(
				this.contextValueManager != null ? this.contextValueManager.getSecurityFacade() : null);
	}

	/**
	 * @param message the message to examine.
	 * @return <code>true</code> if {@link Message.Flag#OOB} is set.
	 */
	protected boolean isOutOfBand(final IBroadcastMessage<?, ?, ?, ?> message) {
		return Message.isFlagSet(message.getFlags(), Message.Flag.OOB);
	}

	/**
	 * Initializes a message before executing it by setting it up with the correct local context for the current instance
	 * depending on the message context type.
	 * @param message the message to initialize.
	 */
	protected <ContextType> void initializeMessage(final IBroadcastMessage<SessionType, ?, ?, ContextType> message) {
		// The context is looked up by the message's context type. With none registered, the
		// message gets a null local context.
		final ContextType context = this.getMessageContext(message.getContextType());

		message.setLocalContext(context);

		// If the message is instance-specific, set the address of this instance.
		if (message instanceof ICurrentInstanceAware) {
			((ICurrentInstanceAware) message).setCurrentAddress(this.getAddressAsString());
		}

		if (message instanceof IAuthenticatedBroadcastMessage) {
			((IAuthenticatedBroadcastMessage) message).setContextValueManager(this.contextValueManager);
		}
	}

	/**
	 * Executed before a message is processed.
	 * @param message the message to process
	 * @return <code>true</code> when the message must be authenticated and must have its security message context initialized.
	 */
	protected boolean beforeExec(final IBroadcastMessage<SessionType, ?, ?, ?> message) {
		// Initialize the message.
		this.initializeMessage(message);

		// Record that the message has been received.
		this.statistics.recordMessageReceived(message);

		// initializeMessage has already given an authenticated message the context value manager
		// before authenticate is called. A true return obliges the caller to call afterExec.
		boolean authenticated = false;
		if (message instanceof IAuthenticatedBroadcastMessage) {
			this.securityManager.authenticate((IAuthenticatedBroadcastMessage) message);
			authenticated = true;
		}

		return authenticated;
	}

	/**
	 * Tears down the security messages context.
	 * @param authenticated <code>true</code> when the security message context must be clear.
	 */
	protected void afterExec(boolean authenticated) {
		// The field is read once into a local because cleanup may set it to null.
		final IDistributedSecurityManager manager = this.securityManager;

		// In a finally block to make sure it is correctly cleared up whatever the result of the
		// execution.
		if (authenticated && manager != null) {
			manager.clearSecurity();
		}
	}

	/**
	 * Executes a message locally and asynchronously.
	 *
	 * @param message the message to execute.
	 * @param <T> the result type of the message
	 *
	 * @return the result of the message once its execution is done.
	 *
	 * @throws Exception if the message execution fails.
	 */
	protected <T> CompletionStage<IBroadcastResult<T>> executeMessageAsync(final IBroadcastMessage<SessionType, T, ?, ?> message) throws Exception {

		final boolean authenticated = this.beforeExec(message);

		try {
			final IAddress address = this.getAddress();

			final long start = System.nanoTime();

			// Execution time runs from just before executeAsync to the completion of its stage,
			// failures included.
			return message.executeAsync(this.sessionProvider.getSession()).handle((answer, throwable) -> {
				final long executionTime = System.nanoTime() - start;

				final IBroadcastResult<?> result;
				if (throwable != null) {
					// A failure is stored as the answer and never gets a cancellable result.
					result = this.createResult(address, throwable, false, executionTime);
				} else {
					result = this.createResult(address, answer, message instanceof ICancellableResultMessage, executionTime);
				}

				return (IBroadcastResult<T>) result;
			});
		} finally {
			// This runs as soon as executeAsync has returned its stage, which can be before that
			// stage completes.
			this.afterExec(authenticated);
		}
	}

	/**
	 * @param address the {@link IAddress address} that sent the message
	 * @param answer the produced result
	 * @param cancellableResultMessage <code>true</code> when the message is an instance of {@link ICancellableResultMessage}
	 * @param executionTime the time the remote execution took to complete (answer created)
	 * @return a new instance of result for the given arguments
	 */
	protected <T> IBroadcastResult<T> createResult(IAddress address, T answer, final boolean cancellableResultMessage, final long executionTime) {
		final BroadcastResult<T> result;

		// Both conditions are needed. The default of -1 for serializationQueryTimeout disables
		// cancellable results even for an ICancellableResultMessage.
		if (this.queries_serialization_timeout > 0L && cancellableResultMessage) {
			// Serialization timeout enabled => create a cancellable broadcast result
			result = new CancellableBroadcastResult<>(
				answer,
				executionTime,
				address,
				this.queries_serialization_timeout,
				this.interruptionCheckInterval);
		} else {
			// No serialization timeout => create a basic answer
			result = new BroadcastResult<>(answer, executionTime, address);
		}

		return result;
	}

	/**
	 * Creates a future to get the asynchronous answer of a message
	 *
	 * @param processingMessage the message to send
	 *
	 * @return a new future of the given message
	 */
	protected <AnswerType, OutputType> CompletableFutureMessageAnswer<AnswerType, OutputType> createFutureMessage(final IBroadcastMessage<?, AnswerType, OutputType, ?> processingMessage) {
		return new CompletableFutureMessageAnswer<>(processingMessage, System.nanoTime());
	}

	@Override
	public <AnswerType, OutputType> OutputType sendMessage(
			final IBroadcastMessage<SessionType, AnswerType, OutputType, ?> message,
			final Collection<String> addresses,
			final long timeout) throws Exception {

		// Create a completable future for the cancellation of the answer
		final CompletableFutureMessageAnswer<AnswerType, OutputType> cs = createFutureMessage(message);

		// Broadcast the message
		this.doBroadcast(cs, message, addresses, timeout);

		// On this synchronous path no timer is planned, and the wait only starts after doBroadcast
		// returns, so the total time can exceed timeout. On timeout the future is cancelled and
		// the TimeoutException is rethrown; other failures propagate from get.
		try {
			return cs.get(timeout, TimeUnit.MILLISECONDS);
		} catch (final TimeoutException e) {
			// Cancel the future
			cs.cancel(true);

			throw e;
		}
	}

	/**
	 * Plans a cancellation for the given future if no answer has been sent in time
	 * @param futureAnswer the future to cancel
	 * @param timeoutInMs the timeout before which the future must be completed
	 * @return the future to cancel the {@link #doBroadcast(CompletableFutureMessageAnswer, IBroadcastMessage, Collection, long) broadcasting}
	 */
	protected synchronized <AnswerType, OutputType> ScheduledFuture<?> planTimeout(final CompletableFutureMessageAnswer<AnswerType, OutputType> futureAnswer, final long timeoutInMs) {
		return QFSPools.getSchedulerService().schedule(new Runnable() {
			@Override
			public void run() {
				if (!futureAnswer.isDone()) {
					futureAnswer.completeExceptionally(new TimeoutException(buildTimeoutMessage(futureAnswer.getProcessingMessage(), timeoutInMs)));
					futureAnswer.cancel(true);
				}
			}
		}, timeoutInMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Creates the message of the {@link TimeoutException} thrown when the broadcast was not received in time
	 *
	 * @param message   the message that should have been received
	 * @param timeoutInMs the timeout used
	 * @return the exception's message as string
	 */
	protected <AnswerType, OutputType> String buildTimeoutMessage(final IBroadcastMessage<?, AnswerType, OutputType, ?> message, long timeoutInMs) {
		return "The message " + message + " may not have been received (timeout=" + timeoutInMs + " ms)";
	}

	@Override
	public <AnswerType, OutputType> CompletableFutureMessageAnswer<AnswerType, OutputType> sendMessageAsynchronously(
            final IBroadcastMessage<SessionType, AnswerType, OutputType, ?> message,
            final Collection<String> addresses,
            final long timeout) {
		final CompletableFutureMessageAnswer<AnswerType, OutputType> future = createFutureMessage(message);

		final IAction action = new IAction() {
			@Override
			public void execute() {
				try {
					// The timer starts when this action runs, before doBroadcast, so broadcasting
					// time counts against the timeout.
					final ScheduledFuture<?> timeoutFuture = planTimeout(future, timeout);

					// This cancels the pending timer, without interrupting it, when the answer
					// finishes first.
					future.whenComplete((r, t) -> {
						if (!timeoutFuture.isDone()) {
							timeoutFuture.cancel(false);
						}
					});

					// Send the message and set the future message
					doBroadcast(future, message, addresses, timeout);

					// Statistics are recorded only on normal completion.
					future.thenRun(() -> future.record(statistics));
				} catch (final Exception e) {
					// Send failures reach the caller through the future, not as a thrown
					// exception.
					future.completeExceptionally(new QuartetRuntimeException("An issue happened when sending the following message " + message + " to " + addresses, e));
				}
			}
		};

		// Out-of-band messages run unordered on the pool; the others are queued in order per
		// message class.
		if (isOutOfBand(message)) {
			this.pool.submitAction(new RecursiveAction() {
				private static final long serialVersionUID = 1L;

				@Override
				protected void compute() {
					action.execute();
				}
			});
		} else {
			this.pool.submitOrderedAction(message.getClass(), action);
		}

		// The future is returned before the action has run.
		return future;
	}

	/**
	 * Broadcast the given message to the list of addresses if not null or the entire cluster
	 *
	 * @param futureAnswer the future of the answer
	 * @param message the message to broadcast
	 * @param addresses the address or the list of addresses
	 * @param timeout the timeout
	 * @throws Exception if something goes wrong
	 */
	protected abstract <AnswerType, OutputType> void doBroadcast(
			final CompletableFutureMessageAnswer<AnswerType, OutputType> futureAnswer,
			final IBroadcastMessage<SessionType, AnswerType, OutputType, ?> message,
			final Collection<String> addresses,
			final long timeout) throws Exception;

	@Override
	public <AnswerType, OutputType> CompletionStage<OutputType> broadcastAsynchronously(
			final IBroadcastMessage<SessionType, AnswerType, OutputType, ?> message,
			final long timeout) throws Exception {
		return sendMessageAsynchronously(message, null, timeout);
	}

	@Override
	public <AnswerType, OutputType> OutputType broadcast(
			final IBroadcastMessage<SessionType, AnswerType, OutputType, ?> message,
			final long timeout) throws Exception {
		return this.sendMessage(message, null, timeout);
	}

	/**
	 * Gets the logical address associated to this instance
	 *
	 * @param properties the properties
	 * @return the logical address
	 */
	protected String getLogicalAddress(final Properties properties) {
		// The logicalAddress system property takes precedence over the messenger definition. The
		// result is null when neither is set.
		String address = System.getProperty("logicalAddress");
		if (address == null && properties != null) {
			address = properties.getProperty("logicalAddress");
		}
		return address;
	}
	
	@Override
	public long getDefaultTimeout() {
		return messageTimeout;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <ContextType> ContextType getMessageContext(final Class<ContextType> contextType) {
		// The unchecked cast holds because setMessageContext stores each context under its own
		// type, which its signature enforces.
		return (ContextType) this.localContexts.get(contextType);
	}

	@Override
	public <ContextType> void setMessageContext(final Class<ContextType> contextType, final ContextType context) {
		this.localContexts.put(contextType, context);
	}

	/**
	 * Builds the log message made to be displayed in logs
	 *
	 * @param message the message
	 * @return the formatted message
	 */
	protected String buildLogMessage(final String message) {
		return '[' + getAddressAsString() + "] " + message;
	}

	/**
	 *
	 * @return the last view managed by the messenger
	 */
	public String getLastClusterView() {
		return this.lastClusterView.toString();
	}

	/**
	 *
	 * @return the current list of the members of the cluster
	 */
	public List<String> getClusterMembers() {
		// This is a copy, so callers cannot change the view's member list.
		List<String> m = new ArrayList<>();

		m.addAll(this.lastClusterView.getClusterMembers());

		return m;
	}

	/** List of exposed properties. */
	protected static final List<IProperty> availableAttributes = Arrays.<IProperty> asList(
		new Property("Address", "AddressAsString"),
		new Property("Messenger type", "Type"),
		new Property("Messenger status", "Status"),
		new Property("Last cluster view", "LastClusterView"),
		new Property("Cluster members", "ClusterMembers"),
		new Property("HelloMessageNumberTrials"),
		new Property("HelloMessageTimeout (ms)", "HelloMessageTimeout")
	);

	/** List of exposed operations. */
	protected static final List<IOperationInfo> availableOperations;

	protected final DistributedMessengerStatistics statistics = new DistributedMessengerStatistics();

	static {
		List<IOperationInfo> operations = new ArrayList<>();

		// The operation names equal the names of the public methods externalStart, externalPause
		// and externalResume.
		operations.add(new SimpleCallOperationInfo("externalStart", "Start the messenger", String.class));

		operations.add(new SimpleCallOperationInfo("externalPause", "Pause the messenger", String.class));

		operations.add(new SimpleCallOperationInfo("externalResume", "Resume the messenger", String.class));

		availableOperations = Collections.unmodifiableList(operations);
	}

	public List<IProperty> getAvailableAttributes() {
		return availableAttributes;
	}

	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public DistributedMessengerStatistics getStatistics() {
		return statistics;
	}

	public int getHelloMessageNumberTrials() {
		return helloMessageNumberTrials;
	}

	public long getHelloMessageTimeout() {
		return helloMessageTimeout;
	}

	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		final Map<String, IMonitoredComponent> monitoredChildren = new HashMap<>();

		for (final IDistributedAgent agent : this.registeredAgents) {
			if (agent instanceof IMonitoredComponent) {
				// Entries are keyed by simple class name, so when two agents share a class only
				// one is listed.
				monitoredChildren.put(agent.getClass().getSimpleName(), (IMonitoredComponent) agent);
			}
		}

		return monitoredChildren;
	}

	/**
	 * Action allowing to handle the cluster view if new cluster members have arrived and others have left.
	 * It tells to the different listeners that something happened.
	 */
	protected class MembersNotificationAction implements IAction {

		protected final IClusterView view;
		protected final boolean fullReset;

		/**
		 * Constructs the MemberNotificationAction
		 *
		 * @param view the view
		 * @param fullReset <code>true</code> if all old members are considered removed and all new members added
		 */
		public MembersNotificationAction(IClusterView view, boolean fullReset) {
			this.view = view;
			this.fullReset = fullReset;
		}

		@Override
		public void execute() {
			final long viewId = this.view.getViewId();
			// View ids must be non-negative; a negative one aborts before any state changes.
			if (viewId < 0) {
				throw new IllegalArgumentException("Cannot accept a negative view ID: " + viewId);
			}

			// This is read once: the diff and the monitor notified at the end both use this same
			// old view object.
			IClusterView oldView = lastClusterView;

			Set<IAddress> oldAddresses = oldView.getClusterMemberAddresses();
			Set<IAddress> newAddresses = this.view.getClusterMemberAddresses();

			Set<IAddress> addedMemberAddresses = new HashSet<>();
			Set<IAddress> removedMemberAddresses = new HashSet<>();

			// With fullReset, every old member counts as removed and every new member as added,
			// even one present in both views. For example, old {A,B} and new {B,C} give removed
			// {A,B} and added {B,C}; without fullReset they give removed {A} and added {C}.
			if (this.fullReset) {
				removedMemberAddresses.addAll(oldAddresses);
				addedMemberAddresses.addAll(newAddresses);
			} else {
				// Determine the members that have left
				for (IAddress oldAddress : oldAddresses) {
					if (!newAddresses.contains(oldAddress)) {
						removedMemberAddresses.add(oldAddress);
					}
				}
				if (!removedMemberAddresses.isEmpty()) {
					DIST_LOGGER.log(Level.WARNING, buildLogMessage(removedMemberAddresses + (removedMemberAddresses.size() == 1 ? " has" : " have") + " left the cluster "
							+ clusterId + " (Member count: " + newAddresses.size() + "). ViewId=" + viewId));
				}

				// Determine the new members, then send them a hello message
				for (IAddress viewMember : newAddresses) {
					if (!oldAddresses.contains(viewMember)) {
						addedMemberAddresses.add(viewMember);
					}
				}
			}

			if (!addedMemberAddresses.isEmpty()) {
				DIST_LOGGER.log(Level.INFO, buildLogMessage(addedMemberAddresses + " join(s) the cluster " + clusterId
						+ " (Member count: " + newAddresses.size() + "). ViewId=" + viewId));
			}

			// viewChanged can throw once the hello attempts are exhausted. The exception then
			// leaves execute, so listeners are not notified, lastClusterView keeps the old view
			// and waiters are not woken.
			final Set<IDistributedAgent> listeners;

			// Send a hello message to new members
			viewChanged(this.view, addedMemberAddresses, removedMemberAddresses);

			// The same added and removed sets are handed to every agent and read concurrently by
			// the forked tasks.
			listeners = getRegisteredAgents();
			if (listeners != null && listeners.size() > 0) {
				// Prepare each single member changed action
				RecursiveAction[] tasks = new RecursiveAction[listeners.size()];
				int idx = 0;
				for (final IDistributedAgent agent : listeners) {
					tasks[idx++] = new RecursiveAction() {
						private static final long serialVersionUID = 1L;
						@Override
						protected void compute() {
							agent.onMembersChanged(MembersNotificationAction.this.view, addedMemberAddresses, removedMemberAddresses, clusterId);
						}
					};
				}

				// Dispatch the members changed actions. All the actions are tried first
				// If one fails , a RuntimeException is raised
				try {
					// All tasks are forked and joined. An exception from an agent is logged, and
					// execution continues to the view update below.
					ForkJoinTask.invokeAll(tasks);
				} catch (Exception e) {
					// Issue a warning in the logs and keep going.
					DIST_LOGGER.log(Level.WARNING,
							buildLogMessage("Exception thrown during the notification process of " + IDistributedAgent.class.getName()),
							e);
				}
			}
			
			// Update the view only when agents have all been notified
			lastClusterView = view;

			// Notify the waiting threads waiting for a new view
			synchronized (oldView) {
				// This wakes the threads blocked in awaitNewView on the previous view object.
				// lastClusterView has already been assigned, so a woken waiter rereads the new
				// view and leaves its loop if the id is past its target.
				oldView.notifyAll();
			}
		}

		/**
		 * Called when it is required to launch the {@link ADistributedMessenger#ensureMembersCommunication(IClusterView, Set, Set, int, long) communication} with the members.
		 * May be overridden by subclasses.
		 *
		 * @param view the view to send
		 * @param addedMemberAddresses the added addresses
		 * @param removedMemberAddresses the removed addresses
		 */
		protected void viewChanged(IClusterView view, Set<IAddress> addedMemberAddresses, Set<IAddress> removedMemberAddresses) {
			ensureMembersCommunication(view, addedMemberAddresses, removedMemberAddresses, helloMessageNumberTrials, helloMessageTimeout);
		}
	}

	/**
	 * Periodic task trying to send HelloMessages to the cluster members that didn't answer
	 */
	protected class RetryUnavailableInstances implements Runnable {

		protected final TryLock lock;

		protected RetryUnavailableInstances() {
			this.lock = new TryLock();
		}

		@Override
		public void run() {
		    final TryLock lock = this.lock;

			// tryLock lets at most one retry task run at a time; a tick that finds the lock held
			// is skipped, not queued. Nothing is submitted while the messenger is not STARTED, for
			// example while it is paused.
			if (getStatus() == IAgent.State.STARTED && !unavailableInstances.isEmpty() && lock.tryLock()) {
				pool.submitAction(new RecursiveAction() {
					private static final long serialVersionUID = 1L;

					@Override
					protected void compute() {
						try {
							final Set<IAddress> instances;
							// A synchronized set must be locked by hand while it is iterated,
							// which the copy does. The copy also leaves the set free to change
							// while hello messages are sent.
							synchronized (unavailableInstances) {
								instances = new HashSet<>(unavailableInstances);
							}

							// The set may have emptied between the check on the scheduler thread
							// and this task running.
							if (!instances.isEmpty()) {
								DIST_LOGGER.info("[" + getAddressAsString() + "] Trying to contact unavailable instances again: " + instances);
								// This uses the current view. No removed members are passed, so an
								// instance leaves the set only when it answers.
								ensureMembersCommunication(getView(), instances, null, helloMessageNumberTrials, helloMessageTimeout);
							}
						} finally {
							// The lock is released on the pool thread, not on the scheduler thread
							// that acquired it. It is released even when
							// ensureMembersCommunication throws after using up its attempts.
							lock.unlock();
						}
					}
				});
			}
		}
	}
}
