/*
 * Receives initial discovery messages and committed transactions from remote instances, queues
 * them per broadcasting address, and applies them to the multi-version pivot through one shared
 * UpdateAction submitted to the distributed executor. The public async methods only check, record
 * and enqueue, then submit that action. Each run drains discovery queues first. Once every known
 * application's schema has been applied, it pulls each address's transactions in epoch order,
 * checks them for epoch gaps and commits them as one batch. The per-address maps of last applied
 * epoch and view id tie these steps together. Membership changes take the write side of
 * removeMembersLock to strip departed members, either at once or after a delay on a daemon
 * scheduler; updates and cancellations take the read side.
 */
package com.selsaren.distribution.impl;

import com.selsaren.concurrent.IAction;
import com.selsaren.concurrent.impl.SingleConsumerQueue;
import com.selsaren.distribution.IApplicationManager;
import com.selsaren.distribution.IDistributedActivePivotVersion;
import com.selsaren.distribution.IMultiVersionDistributedActivePivot;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.IClusterView;
import com.selsaren.messenger.IDistributedExecutorService;
import com.selsaren.messenger.IDistributedHierarchyManager;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.messenger.impl.ADistributedAgent;
import com.selsaren.messenger.impl.RestartOrderMessage;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IInitialDiscoveryMessage;
import com.selsaren.messenger.message.ITransactionCommittedMessage;
import com.selsaren.messenger.message.impl.CompositeDiscoveryMessage;
import com.selsaren.messenger.message.impl.MergedTransactionCommittedMessage;
import com.selsaren.messenger.message.impl.SchemaDiscoveryMessage;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.util.impl.QfsLists;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.axis.impl.AxisDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Distributed hierarchy manager of an {@link IMultiVersionDistributedActivePivot}.
 *
 * Applies the initial discovery messages and the transactions received from remote instances
 * to the distributed cube, and removes the contributions of the members that left the cluster.
 */
public class DistributedHierarchyManager extends ADistributedAgent implements IDistributedHierarchyManager, IMonitoredComponent {

	private static final long serialVersionUID = 550L;
	protected static final transient Logger DIST_LOGGER = MessagesDistribution.getLogger(DistributedHierarchyManager.class);
	/**
	 * Shared by every instance; it gives the numeric suffix in the names of both the removal
	 * scheduler threads and the application logger threads.
	 */
	protected static final AtomicInteger threadNumber = new AtomicInteger(1);
	/**
	 * Measured in seconds, because scheduled removals use TimeUnit.SECONDS; used when no
	 * "removalDelay" property is given.
	 */
	protected static final long DEFAULT_REMOVAL_TASK_DELAY = 60L;

	public static final String MAX_PENDING_DISCOVERIES_PROPERTY = "qfs.distribution.maxPendingDiscoveries";
	public static final int DEFAULT_MAX_PENDING_DISCOVERIES = 4;
	/**
	 * Read once at class load; a non-integer system property makes parseInt throw during class
	 * initialisation. It limits how many other addresses may have a non-empty discovery queue
	 * before canReceiveDiscoveryMessage refuses a new address.
	 */
	protected static final int MAX_PENDING_DISCOVERIES =
			Integer.parseInt(System.getProperty(MAX_PENDING_DISCOVERIES_PROPERTY, Integer.toString(DEFAULT_MAX_PENDING_DISCOVERIES)));

	/** Records the initial discovery messages and the transactions received/ confirmed*/
	protected final DistributedHierarchyManagerRecorder recorder = new DistributedHierarchyManagerRecorder();
	protected final IMultiVersionDistributedActivePivot mvPivot;
	protected final IDistributedExecutorService distributedExecutorService;
	/**
	 * One queue per broadcasting address. A null element is a placeholder added by
	 * canReceiveDiscoveryMessage, so a non-empty queue marks an address as having a discovery
	 * pending.
	 */
	protected final Map<String, SingleConsumerQueue<IInitialDiscoveryMessage>> pendingInitialMessages;
	/**
	 * Per-address priority queues built by createPendingRemoteTransactionQueue, so messages that
	 * arrive out of order are still polled lowest epoch first.
	 */
	protected final Map<String, Queue<ITransactionCommittedMessage>> pendingRemoteTransactions;
	/** Stores the last Epoch ids applied (including some disconnections, from the live cluster). */
	protected final ConcurrentMap<String, IEpoch> lastAppliedTransactions;
	/** Stores the last Epoch ids applied (from the live cluster) */
	protected final ConcurrentMap<String, IEpoch> lastAppliedTransactionsWithinCluster;
	/** Stores for each remote instances the last viewId. */
	protected final ConcurrentMap<String, Long> lastAppliedViewIdWithinCluster;
	/** Last viewId per member that left the cluster. */
	protected final ConcurrentMap<String, Long> lastClearViewIds;
	/**
	 * UpdateAction and tryCancelScheduledRemovals hold the read side, and member removals hold the
	 * write side. A removal therefore never runs in the middle of applying messages, but
	 * cancellations may run alongside an update.
	 */
	protected final ReadWriteLock removeMembersLock;
	/**
	 * Null when removalTaskDelay is zero or negative; unsafeRemoveMembers schedules only when the
	 * delay is positive.
	 */
	protected final ScheduledExecutorService removalService;
	/**
	 * The same instance is submitted for every incoming message. Each run drains whatever is
	 * queued at that moment, so a later run may find nothing left to apply.
	 */
	protected final IAction updateAction;
	/**
	 * Holds at most one pending task per address; a newer removal replaces the older task and
	 * cancels it.
	 */
	protected final ConcurrentMap<String, ScheduledRemoveMembersTask> scheduledRemovals;
	/**
	 * In seconds. Zero removes and discards at once. A positive value first removes without
	 * discarding, then schedules the discarding removal. A negative value removes without
	 * discarding and schedules nothing.
	 */
	protected final long removalTaskDelay;

	/**
	 * Holds back transactions until the discoveries of the known applications are in; it is the
	 * no-op variant when waitForAllApplications is false.
	 */
	protected final IApplicationManager applicationManager;

	/**
	 * Optional; when null, exceptions caught in UpdateAction are only rethrown.
	 */
	protected IDistributedHierarchyManager.IDistributedExceptionHandler exceptionHandler;

	/**
	 * @param mvPivot
	 */
	public DistributedHierarchyManager(IMultiVersionDistributedActivePivot mvPivot) {
		// With no properties, the defaults apply: wait for all applications, and a 60-second
		// removal delay.
		this(mvPivot, null);
	}

	/**
	 * @param mvPivot
	 */
	public DistributedHierarchyManager(IMultiVersionDistributedActivePivot mvPivot, Properties distributedProperties) {
		// A null executor service makes the main constructor fall back to the messenger's own
		// executor service.
		this(mvPivot, null, distributedProperties);
	}

	/**
	 * The main constructor of the {@link DistributedHierarchyManager} class.
	 *
	 */
	public DistributedHierarchyManager(IMultiVersionDistributedActivePivot mvPivot,
			IDistributedExecutorService distributedExecutorService,
			Properties distributedProperties) {
		this.mvPivot = mvPivot;
		this.distributedExecutorService = distributedExecutorService != null
				? distributedExecutorService
						: mvPivot.getMessenger().getExecutorService();

						// Boolean.valueOf is true only for "true" ignoring case, so any other
						// value of "waitForAllApplications" turns the wait off.
						boolean waitForAllApplications = true;

						if (distributedProperties != null) {
							waitForAllApplications = Boolean.valueOf(distributedProperties.getProperty("waitForAllApplications", "true"));
							// Long.valueOf throws NumberFormatException on a non-numeric
							// "removalDelay", and construction fails.
							removalTaskDelay = Long.valueOf(distributedProperties.getProperty("removalDelay", Long.toString(DEFAULT_REMOVAL_TASK_DELAY)));
						} else {
							removalTaskDelay = DEFAULT_REMOVAL_TASK_DELAY;
						}

						// The applications to wait for are the keys of the pivot's distributed
						// application informations at construction time.
						this.applicationManager = waitForAllApplications
								? new ApplicationManager(this.mvPivot.getDistributedApplicationInformations().keySet())
										: new NoOpApplicationManager();

								this.lastAppliedTransactions = new ConcurrentHashMap<>();
								this.lastAppliedTransactionsWithinCluster = new ConcurrentHashMap<>();
								this.lastAppliedViewIdWithinCluster = new ConcurrentHashMap<>();
								this.pendingInitialMessages = new ConcurrentHashMap<>();
								this.pendingRemoteTransactions = new ConcurrentHashMap<>();
								this.lastClearViewIds = new ConcurrentHashMap<>();
								this.removeMembersLock = new ReentrantReadWriteLock();
								this.scheduledRemovals = new ConcurrentHashMap<>();
								// The scheduler thread is only created when delayed removals can
								// actually be scheduled.
								this.removalService = removalTaskDelay > 0L
										? createScheduledExecutorService(this.getClass().getSimpleName())
												: null;
										this.updateAction = new UpdateAction();
	}

	/**
	 * @see com.selsaren.messenger.impl.ADistributedAgent#doStop(com.syvirel.fwk.IAgent.State)
	 */
	@Override
	protected void doStop(IAgent.State previousState) throws AgentException {
		if (removalService != null) {
			// shutdownNow drops removal tasks that have not yet run, so members waiting for a
			// delayed discard are not discarded by this manager; the per-address bookkeeping below
			// is then cleared.
			removalService.shutdownNow();
		}

		applicationManager.stop();
		this.pendingInitialMessages.clear();
		this.pendingRemoteTransactions.clear();
		this.lastClearViewIds.clear();
		this.lastAppliedTransactions.clear();
		this.lastAppliedTransactionsWithinCluster.clear();
		this.scheduledRemovals.clear();
	}

	@Override
	public String getType() {
		return "DEFAULT_DISTRIBUTED_HIERARCHY_MANAGER";
	}

	@Override
	public IMultiVersionDistributedActivePivot getPivot() {
		return mvPivot;
	}

	/**
	 * Sets an exception handler. The arguments of this handler are all the exceptions
	 * (possibly wrapped within a {@link QuartetRuntimeException}) that are caught during a message
	 * processing.
	 *
	 * @param exceptionHandler
	 * 			the exception handler
	 */
	public void setExceptionHandler(IDistributedExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	protected ScheduledExecutorService createScheduledExecutorService(String threadNamePrefix) {
		// A single daemon thread, so it never keeps the JVM alive. It is named from the prefix and
		// the shared counter, for example "DistributedHierarchyManager-3"; the prefix is the
		// runtime simple class name, so subclasses get their own name.
		return Executors.newSingleThreadScheduledExecutor(
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(
								r,
								threadNamePrefix + "-" + DistributedHierarchyManager.threadNumber.getAndIncrement());
						t.setDaemon(true);
						return t;
					}
				});
	}

	/**
	 * Factory hook; a subclass can override it to change how one address's discoveries are
	 * applied.
	 */
	protected IAction createInitialTransactionAction(String remoteAddress) {
		return new InitialMessageAction(remoteAddress);
	}

	/**
	 * Factory hook; a subclass can override it to change how a batch of transactions from one
	 * address is applied.
	 */
	protected IAction createRemoteTransactionAction(List<ITransactionCommittedMessage> msgs) {
		return new RemoteTransactionAction(msgs);
	}

	@Override
	public boolean canReceiveDiscoveryMessage(String remoteAddress) {
		// Synchronised on the map so that two callers cannot both pass the count check and exceed
		// the limit together.
		synchronized (pendingInitialMessages) {
			int numPending = 0;
			boolean alreadyPending = false;
			Set<String> pendingDiscoveryAddresses = null;

			// Counts the other addresses whose queue is non-empty. Empty queues are ignored, so an
			// address whose discovery was fully consumed no longer counts.
			for (Map.Entry<String, SingleConsumerQueue<IInitialDiscoveryMessage>> entry : pendingInitialMessages.entrySet()) {
				String address = entry.getKey();
				SingleConsumerQueue<IInitialDiscoveryMessage> queue = entry.getValue();

				if (queue.isEmpty()) {
					continue;
				}

				// The assignment sets alreadyPending only when this address itself has a non-empty
				// queue. The break then leaves numPending partial, but it is not used on that
				// path.
				if (alreadyPending = remoteAddress.equals(address)) {
					break;
				}
				if (pendingDiscoveryAddresses == null) {
					pendingDiscoveryAddresses = new HashSet<>();
				}
				pendingDiscoveryAddresses.add(address);
				numPending++;
			}

			// The instance already has a pending discovery: it can still receive one.
			if (alreadyPending) {
				DIST_LOGGER.log(Level.INFO, "The instance '" + remoteAddress + "' is already in the queue of pending initial messages.");
				return true;
			}

			// Example with a limit of 4: if A, B, C and D are pending, E is refused, but a
			// repeated call for A is accepted. An accepted address gets a null placeholder and
			// counts toward the limit until the placeholder is consumed.
			if (numPending < MAX_PENDING_DISCOVERIES) {
				// Registers a null placeholder for this address.
				offerInitialDiscovery(null, remoteAddress);
				return true;
			} else {
				DIST_LOGGER.log(Level.INFO, "There are too many pending initial discoveries"
						+ " (corresponding to the following addresses: " + pendingDiscoveryAddresses + ")");
				return false;
			}
		}
	}

	@Override
	public void applyInitialDiscoveryMessageAsync(CompositeDiscoveryMessage compositeDiscoveryMessage) {

		/* Only apply the composite discovery message iff the application ID is currently known. */
		if (!applicationManager.checkApplication(compositeDiscoveryMessage.getSchemaDiscoveryMessage())) {
			return;
		}

		// The transaction message is offered before the discovery message.
		offer(compositeDiscoveryMessage.getTransactionCommittedMessage());
		offer(compositeDiscoveryMessage.getSchemaDiscoveryMessage());

		DIST_LOGGER.log(Level.INFO, compositeDiscoveryMessage + " received from " + compositeDiscoveryMessage.getBroadcastingAddress());

		// Submitted only after both messages are enqueued, so the run finds them. A transaction
		// whose discovery is not yet applied just waits in its queue.
		distributedExecutorService.submitOrderedAction(UpdateAction.class, this.updateAction);
	}

	@Override
	public void applyInitialDiscoveryMessageAsync(IInitialDiscoveryMessage message) {

		/* Only apply the discovery message iff the application ID is currently known. */
		if (!applicationManager.checkApplication(message)) {
			return;
		}

		offer(message);

		DIST_LOGGER.log(Level.INFO, message + " received from " + message.getBroadcastingAddress());

		distributedExecutorService.submitOrderedAction(UpdateAction.class, this.updateAction);
	}

	@Override
	public void applyRemoteTransactionAsync(ITransactionCommittedMessage message) {

		// Transactions are not checked against the application manager. They stay queued until
		// their address's discovery is applied and the manager is ready.
		offer(message);
		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.log(Level.FINE, message + " received from " + message.getBroadcastingAddress());
		}

		distributedExecutorService.submitOrderedAction(UpdateAction.class, this.updateAction);
	}

	protected void offer(IInitialDiscoveryMessage message) {
		// Throws before recording, so a message without a broadcasting address is neither counted
		// as received nor queued.
		ensureBroadcastingAddress(message);

		recorder.recordReceived(message);
		offerInitialDiscovery(message, message.getBroadcastingAddress());
	}

	protected void offerInitialDiscovery(IInitialDiscoveryMessage message, String remoteAddress) {
		// The get-then-putIfAbsent sequence makes concurrent first offers for an address end up on
		// one queue, and the losing thread's new queue is dropped. The message may be the null
		// placeholder.
		SingleConsumerQueue<IInitialDiscoveryMessage> queue = pendingInitialMessages.get(remoteAddress);
		if (queue == null) {
			queue = new SingleConsumerQueue<>();
			SingleConsumerQueue<IInitialDiscoveryMessage> oldQueue =
					pendingInitialMessages.putIfAbsent(remoteAddress, queue);

			if (oldQueue != null) {
				queue = oldQueue;
			}
		}

		queue.offer(message);
	}

	protected void offer(ITransactionCommittedMessage message) {

		ensureBroadcastingAddress(message);

		recorder.recordReceived(message);
		String remoteAddress = message.getBroadcastingAddress();
		Queue<ITransactionCommittedMessage> queue = pendingRemoteTransactions.get(remoteAddress);

		if (queue == null) {
			// Same get-then-putIfAbsent pattern as offerInitialDiscovery, here with the
			// epoch-ordered queue.
			queue = createPendingRemoteTransactionQueue();
			Queue<ITransactionCommittedMessage> oldQueue = pendingRemoteTransactions
					.putIfAbsent(message.getBroadcastingAddress(), queue);

			if (oldQueue != null) {
				queue = oldQueue;
			}
		}

		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.log(Level.FINE, "[" + mvPivot.getId() + "] '" + message + "' has been received.");
		}

		queue.offer(message);
	}

	/**
	 * Shared by both message kinds, because both are broadcast messages.
	 */
	protected static <SessionType, AnswerType, OutputType, ContextType> void ensureBroadcastingAddress(IBroadcastMessage<SessionType, AnswerType, OutputType, ContextType> message) {
		if (message.getBroadcastingAddress() == null) {
			throw new QuartetRuntimeException("Cannot retrieve broadcasting address of message " + message);
		}
	}

	/**
	 * Applies the pending initial discoveries, then the pending remote transactions.
	 */
	protected class UpdateAction implements IAction {

		@Override
		public void execute() {

			// Holding the read lock for the whole run means a removal waits until discoveries and
			// transactions in flight are applied.
			final Lock rLock = removeMembersLock.readLock();
			rLock.lock();
			try {

				// Applies all the remote initial transactions set
				for (Map.Entry<String, SingleConsumerQueue<IInitialDiscoveryMessage>> discovery
						: pendingInitialMessages.entrySet()) {
					// Runs for every address, including those holding only placeholders, which are
					// consumed here.
					createInitialTransactionAction(discovery.getKey()).execute();
				}

				// While applications are missing, transactions stay queued and a later run retries
				// them. isReady also starts or stops the periodic warning.
				if (!applicationManager.isReady()) {
					return;
				}

				// Applies all the pending remote transactions received in the correct order
				for (Map.Entry<String, Queue<ITransactionCommittedMessage>> remoteTransactionByAddress
						: pendingRemoteTransactions.entrySet()) {
					String remoteAddress = remoteTransactionByAddress.getKey();

					IEpoch previousCommitId = null;
					// An address with no epoch in lastAppliedTransactionsWithinCluster has no
					// applied discovery yet, or was removed, so its transactions are left queued.
					if ((previousCommitId = ensureInitialDiscoveryHasBeenApplied(remoteAddress)) != null) {
						TransactionCommittedMessageConsumer consumer =
								new TransactionCommittedMessageConsumer(remoteAddress, previousCommitId);
						// The result is null when nothing newer was queued, or when an epoch gap
						// made the consumer drop the batch.
						List<ITransactionCommittedMessage> result = consumer.tryConsume();

						if (result != null && !result.isEmpty()) {
							createRemoteTransactionAction(result).execute();
						}
					}
				}
			} catch (Throwable t) {
				// The handler is notified first, and the throwable is then rethrown to the
				// executor.
				if (exceptionHandler != null) {
					exceptionHandler.handle(t);
				}

				throw t;
			} finally {
				rLock.unlock();
			}

		}

	}

	protected IEpoch ensureInitialDiscoveryHasBeenApplied(String remoteAddress) {
		// Returns the epoch of the last discovery or transaction applied for the address while it
		// was in the cluster, or null; the branches below only log.
		IEpoch previousCommitId = lastAppliedTransactionsWithinCluster.get(remoteAddress);

		if (previousCommitId == null) {
			if (DIST_LOGGER.isLoggable(Level.FINE)) {
				DIST_LOGGER.log(Level.FINE, "[" + mvPivot.getId() + "] no transaction applied from " + remoteAddress);
			}
		} else {
			if (DIST_LOGGER.isLoggable(Level.FINE)) {
				DIST_LOGGER.log(Level.FINE, "[" + mvPivot.getId() + "] The last transaction applied was for remote instance '" + remoteAddress + "' was at epoch " + previousCommitId);
			}
		}
		return previousCommitId;
	}

	@Override
	public IEpoch getMostRecentAcknowledgedEpoch(String remoteAddress) {
		/*
		 * Also tries to cancel pending removal tasks.
		 */
		tryCancelScheduledRemovals(Collections.singleton(remoteAddress));
		return this.lastAppliedTransactions.get(remoteAddress);
	}

	@Override
	public boolean isDiscoveryApplied(String applicationId) {
		return applicationManager.isDiscoveryApplied(applicationId);
	}
	
	@Override
	public void onMembersChanged(
			IClusterView view,
			Set<IAddress> newMembers,
			Set<IAddress> removedMembers,
			String clusterId) {

		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.log(
					Level.FINE,
					"[" + mvPivot.getMessenger().getAddressAsString() + "] On member changed with"
							+ " view Id = " + view.getViewId()
							+ " newMembers = " + newMembers
							+ " removedMembers = " + removedMembers);
		}

		if (removedMembers != null && !removedMembers.isEmpty()) {
			// Addresses found in both sets are dropped from the removal set, so a member that left
			// and rejoined within one view change is treated only as new. Example: removed {A, B}
			// and new {B} give removal {A} and new {B}.
			Set<String> removedMemberAddresses = removedMembers
					.stream()
					.filter(address -> newMembers != null ? !newMembers.contains(address) : true)
					.map(x -> x.getAddress())
					.collect(Collectors.toSet());
			onRemovedMembers(removedMemberAddresses, view.getViewId());
		}

		if (newMembers != null && !newMembers.isEmpty()) {
			Set<String> newMembersAddresses = newMembers
					.stream()
					.map(x -> x.getAddress())
					.collect(Collectors.toSet());
			onNewMembers(newMembersAddresses, view.getViewId());
		}
	}

	/**
	 * Called for new members.
	 *
	 * @param newMembers
	 */
	protected void onNewMembers(Set<String> newMembers, long viewId) {
		// A member that comes back before its delay runs out keeps its state, because its
		// scheduled discard is cancelled.
		tryCancelScheduledRemovals(newMembers);
	}

	/**
	 * Called for removed members.
	 *
	 * @param removedMembers
	 */
	protected void onRemovedMembers(Set<String> removedMembers, long viewId) {
		if (removedMembers == null || removedMembers.isEmpty()) {
			return;
		}

		// The write lock waits for a running UpdateAction to finish before any bookkeeping
		// changes.
		final Lock wLock = removeMembersLock.writeLock();
		wLock.lock();
		try {
			unsafeRemoveMembers(removedMembers, viewId, removalTaskDelay);
		} finally {
			wLock.unlock();
		}
	}

	protected void unsafeRemoveMembers(Set<String> removedMembers, long viewId, long removalDelay) {
		Set<String> removedMemberCandidates = new HashSet<>();

		// Only members with a recorded view id become candidates, and only when that id is older
		// than viewId; -1 skips the view test. Example: A last applied in view 7 is skipped for a
		// removal in view 7 and is a candidate in view 8.
		for(String removeMember : removedMembers) {
			Long lastViewIdWithinTheCluster = lastAppliedViewIdWithinCluster.get(removeMember);

			if(lastViewIdWithinTheCluster != null) {
				if (viewId != -1L && viewId <= lastViewIdWithinTheCluster) {
					continue;
				}
				removedMemberCandidates.add(removeMember);
			}
			// Every listed member gets its clear view id, candidate or not. Later discoveries and
			// queued transactions from older views are then ignored or dropped.
			lastClearViewIds.put(removeMember, viewId);
		}


		// Removed members are probably those that were already removed. No need to trigger a removal task.
		if (removedMemberCandidates.isEmpty()) {
			return;
		}

		if (removalDelay == 0L) {
			// With no delay, contributions, epochs and queued messages are all dropped at once.
			new RemoveMembersAction(removedMemberCandidates, viewId, true).execute();
			return;
		}

		// Contributions leave the cube now, but the epochs and queues are kept until the scheduled
		// discard, so a quick rejoin can resume.
		new RemoveMembersAction(removedMemberCandidates, viewId, false).execute();
		if (removalDelay > 0L) {
			for (String removeMember : removedMemberCandidates) {
				ScheduledRemoveMembersTask removeTask = new ScheduledRemoveMembersTask(removeMember);
				// Replacing the map entry first means a concurrent tryCancelScheduledRemovals
				// finds the newest task.
				ScheduledRemoveMembersTask previous = scheduledRemovals.put(removeMember, removeTask);

				if (previous != null) {
					previous.cancel();
				}

				removeTask.sf = removalService.schedule(removeTask, removalDelay,
						TimeUnit.SECONDS);
			}
		}
	}

	protected void tryCancelScheduledRemovals(Set<String> addresses) {
		// Fast path: nothing to cancel, or no removals are ever scheduled.
		if (!scheduledRemovals.isEmpty() && removalTaskDelay > 0L) {
			final Lock rLock = removeMembersLock.readLock();
			rLock.lock();
			try {
				for (String address : addresses) {
					// Removing the entry under the read lock, with the flag set, means a task
					// waiting for the write lock sees the cancellation on its second check and
					// does nothing.
					ScheduledRemoveMembersTask f = scheduledRemovals.remove(address);

					if (f != null) {
						f.cancel();
						DIST_LOGGER.log(Level.INFO, "Removal task of " + address + " has been cancelled.");
					}
				}
			} finally {
				rLock.unlock();
			}
		}
	}

	/**
	 * Delayed task that definitively removes a member that left the cluster.
	 */
	protected class ScheduledRemoveMembersTask implements Runnable {

		protected final String removeMember;
		/**
		 * Volatile so the flag set by a cancelling thread is seen by the scheduler thread.
		 */
		protected volatile boolean cancelled = false;
		protected ScheduledFuture<?> sf;

		public ScheduledRemoveMembersTask(String removeMember) {
			this.removeMember = removeMember;
		}
		public void cancel() {
			// A task that is already running is not interrupted; the flag makes it return at one
			// of its two checks instead.
			sf.cancel(/* mayInterruptIfRunning = */ false);
			cancelled = true;
		}

		@Override
		public void run() {
			// A cheap check that avoids taking the write lock for a cancelled task.
			if (cancelled) {
				return;
			}

			Lock wLock = removeMembersLock.writeLock();
			wLock.lock();
			try {
				// Checked again because a cancellation may happen while the task waits for the
				// lock.
				if (cancelled) {
					return;
				}
				// Uses the messenger's view id at run time, not the one from when the member left,
				// because the delay may span several view changes.
				long mostRecentViewId = mvPivot
						.getMessenger()
						.getView()
						.getViewId();
				new RemoveMembersAction(
						Collections.singleton(removeMember),
						mostRecentViewId,
						true).execute();

				// Drops its own entry. A newer task for the same address would have cancelled this
				// one, so it would not reach this point.
				scheduledRemovals.remove(removeMember);
			} finally {
				wLock.unlock();
			}
		}

	}

	/**
	 * Marks the properties as those of a large transaction.
	 */
	public static Properties putLargeTransactionMark(Properties properties) {
		// Stored as the string "true" under a fixed key; the properties are changed in place and
		// returned for chaining.
		properties.put("LARGE_TRANSACTION_MARK", Boolean.toString(true));
		return properties;
	}

	/**
	 * Marks the properties as those of a schema discovery.
	 */
	public static Properties putSchemaDiscovery(Properties properties) {
		properties.put("SCHEMA_DISCOVERY", Boolean.toString(true));
		return properties;
	}

	/**
	 * Maps each hierarchy to merge onto the most recent version's dimensions, by dimension name
	 * and then by hierarchy name. Hierarchies with an unknown dimension or name are skipped.
	 */
	protected List<IDimension<? extends IHierarchy>> createDimensionList(List<? extends IHierarchy> hierarchiesToMerge) {

		/*
		 * The hierarchies to merge are placed in the dimensions of the most recent version,
		 * without cloning them.
		 */

		if (hierarchiesToMerge == null || hierarchiesToMerge.isEmpty()) {
			// Null or empty input gives null rather than a list, and that null is passed on in the
			// commit lists.
			return null;
		}

		List<? extends IDimension<? extends IHierarchy>> currentDimensions =
				mvPivot.getMostRecentVersion().getDimensions();
		List<IDimension<? extends IHierarchy>> dimResult =
				QfsLists.createList(currentDimensions.size());

		for (IDimension<? extends IHierarchy> currentDimension : currentDimensions) {
			List<? extends IHierarchy> currentHierarchies = currentDimension.getHierarchies();
			List<String> hierarchiesNames = new ArrayList<>(currentHierarchies.size());

			for (IHierarchy currentHierarchy: currentHierarchies) {
				hierarchiesNames.add(currentHierarchy.getName());
			}

			IAxisHierarchy[] clonedHierByDim = null;
			boolean hasContributions = false;

			for (IHierarchy hierarchyToMerge : hierarchiesToMerge) {
				if (hierarchyToMerge != null) {
					if (
							hierarchyToMerge
							.getHierarchyInfo()
							.getDimensionInfo()
							.getName()
							.equals(currentDimension.getName())
							) {

						// The position follows the current dimension's hierarchy order. Example:
						// for hierarchies [Date, Year] and a Year to merge, the array becomes
						// [null, Year]; a later hierarchy with the same name overwrites it.
						int index = hierarchiesNames.indexOf(hierarchyToMerge.getName());

						if (index != -1) {
							if (clonedHierByDim == null) {
								clonedHierByDim = new IAxisHierarchy[currentHierarchies.size()];
							}
							// The cast needs axis hierarchies; any other kind throws
							// ClassCastException.
							clonedHierByDim[index] = (IAxisHierarchy) hierarchyToMerge;
							hasContributions = true;
						}
					}
				}
			}

			if (hasContributions) {
				AxisDimension clonedDim = new AxisDimension(
						Arrays.asList(clonedHierByDim),
						currentDimension.getDimensionInfo(),
						currentDimension.getDefaultHierarchy().getName());

				// The position is the dimension's ordinal. Dimensions with no contribution are not
				// set.
				dimResult.set(currentDimension.getOrdinal(), clonedDim);
			}
		}

		return dimResult;
	}

	/**
	 * Processes a transaction received from a remote instance.
	 *
	 * @param msg
	 *            The transaction message to apply.
	 * @throws MergeException
	 *
	 */
	protected IDistributedActivePivotVersion doApplyRemoteTransactions(
			ITransactionCommittedMessage msg) throws MergeException {

		List<List<? extends IDimension<? extends IHierarchy>>> contribs = null;
		List<List<? extends IDimension<? extends IHierarchy>>> removals = null;

		if (msg instanceof MergedTransactionCommittedMessage) {
			MergedTransactionCommittedMessage mergedMessage = (MergedTransactionCommittedMessage) msg;
			// One contribution list and one removal list per merged message, in the same order, so
			// position j in both belongs to message j.
			int nMessages = mergedMessage.getMergedMessages().size();

			contribs = QfsLists.createList(nMessages);
			removals = QfsLists.createList(nMessages);

			for (int j = 0; j < nMessages; ++j) {
				contribs.set(j,
						createDimensionList(mergedMessage
								.getMergedMessages()
								.get(j)
								.getContributions()));
				removals.set(j,
						createDimensionList(mergedMessage
								.getMergedMessages()
								.get(j)
								.getRemovals()));
			}
		} else {
			// A single message still goes through as one-element lists, so the pivot takes the
			// same shape either way.
			contribs =
					Collections.singletonList(createDimensionList(msg.getContributions()));
			removals =
					Collections.singletonList(createDimensionList(msg.getRemovals()));
		}

		// The new properties copy only the notification time from the message, plus the large mark
		// when the message is large.
		Properties properties = NotificationMessage.putNotificationTime(NotificationMessage.getNotificationTime(msg.getProperties()));
		if (msg.isLarge()) {
			putLargeTransactionMark(properties);
		}

		IDistributedActivePivotVersion v =
				mvPivot.onRemoteCommit(
						contribs,
						removals,
						msg.getRemovedLocationsExpanderFactory(),
						msg.getEpoch(),
						msg.getViewId(),
						msg.getBroadcastingAddress(),
						msg.getPivotId(),
						properties);

		// Sent only after the commit returns. It uses the message's own properties, which decide
		// whether an acknowledgment is sent at all.
		acknowledgeAppliedTransaction(mvPivot, msg.getEpoch(), msg.getViewId(), msg.getBroadcastingAddress(), msg.getProperties());

		return v;
	}

	/**
	 * Sends an acknowledgment to <code>remoteAddress</code> iff a <code>properties</code> contains
	 * a notification time (set with {@link NotificationMessage#putNotificationTime(Properties)}).
	 *
	 * @param pivot
	 * 			the pivot
	 * @param epoch
	 * 			the epoch of the transaction applied
	 * @param viewId
	 * 			the view id of the transaction applied
	 * @param remoteAddress
	 * 			the remote address from which the transaction has been received
	 * @param properties
	 * 			the properties of the message received
	 */
	public static void acknowledgeAppliedTransaction(
			IMultiVersionDistributedActivePivot pivot,
			IEpoch epoch,
			long viewId,
			String remoteAddress,
			Properties properties) {

		// A notification time of zero or less means the sender did not ask for an acknowledgment.
		if(NotificationMessage.getNotificationTime(properties) <= 0L) {
			return;
		}

		IDistributedMessenger<IActivePivotSession> messenger = pivot.getMessenger();
		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.log(Level.FINE, MessageUtil.formMessage(
					"activepivot-distribution",
					"ACKNOWLEDGE_APPLIED_TRANSACTION",
					messenger.getAddressAsString(),
					remoteAddress != null ? remoteAddress : "null"));
		}

		try {
			messenger.sendMessage(
					new NotificationMessage(epoch, viewId),
					Collections.singletonList(remoteAddress),
					messenger.getDefaultTimeout());
		} catch (Exception ex) {
			// Checked failures become unchecked. In UpdateAction they reach the exception handler
			// and are rethrown.
			throw new QuartetRuntimeException(ex);
		}
	}

	protected Queue<ITransactionCommittedMessage> createPendingRemoteTransactionQueue() {
		// Initial capacity 16; the queue grows without bound.
		return new PriorityBlockingQueue<>(16, new Comparator<ITransactionCommittedMessage>() {
			/**
			 * Orders the messages by the epoch id of the commit message; for the same epoch id,
			 * large messages come first.
			 */
			@Override
			public int compare(ITransactionCommittedMessage o1,
					ITransactionCommittedMessage o2) {
				int c = Long.compare(
						o1.getEpoch().getId(),
						o2.getEpoch().getId());

				if (c != 0) {
					return c;
				}

				// Example: epochs queued as 5, 3, 4 are polled as 3, 4, 5. For two messages with
				// epoch 4, the large one is polled first, so the consumer keeps it and skips the
				// other.
				return o1.isLarge() ? -1 : o2.isLarge() ? 1 : c;
			}
		});
	}

	/**
	 * Removes members from the cube, discarding their pending state if asked to.
	 */
	protected class RemoveMembersAction implements IAction {

		/**
		 * The set of member addresses to strip from the cube and, when discard is set, from the
		 * per-address bookkeeping.
		 */
		protected final Set<String> removedMembers;
		protected final long viewId;
		protected final boolean discard;

		public RemoveMembersAction(
				Set<String> removedMembers,
				long viewId,
				boolean discard) {
			super();
			this.removedMembers = removedMembers;
			this.discard = discard;
			this.viewId = viewId;
		}

		@Override
		public void execute() {
			try {
				DIST_LOGGER.log(Level.INFO, "[" + mvPivot.getId() + "] Compute remove member task"
						+ " with viewId: '" + viewId
						+ "' and removed members: " + removedMembers
						+ " (discard=" + discard + ").");
				for (String removedMember : removedMembers) {
					SingleConsumerQueue<IInitialDiscoveryMessage> initialMessagesQueue =
							pendingInitialMessages.get(removedMember);

					// Consumes null to tag the queue when a member is removed.
					if (initialMessagesQueue != null) {
						// The procedure accepts only null elements, so real discovery messages
						// stay queued.
						initialMessagesQueue.tryConsume(ClearInitialDiscoverPlaceholderConsumer.INSTANCE);
					}

					// Dropping the within-cluster epoch makes UpdateAction skip this address's
					// transactions until a new discovery is applied.
					lastAppliedTransactionsWithinCluster.remove(removedMember);
					lastAppliedViewIdWithinCluster.remove(removedMember);

					if (discard) {
						// Only a discarding removal forgets the acknowledged epoch and the queued
						// transactions.
						lastAppliedTransactions.remove(removedMember);
						clearQueues(removedMember);
					}
				}

				// The cube removal is told whether this removal discards. MergeException is
				// wrapped so it propagates as unchecked.
				mvPivot.removeMembersFromCube(removedMembers, viewId, discard);
			} catch (MergeException ex) {
				throw new QuartetRuntimeException(ex);
			}
		}

		protected void clearQueues(String removedMember) {
			// The view id recorded by unsafeRemoveMembers when the member left.
			final Long targetViewId = lastClearViewIds.get(removedMember);
			Queue<ITransactionCommittedMessage> cmQueue =
					pendingRemoteTransactions.get(removedMember);

			if (cmQueue != null) {
				cmQueue.removeIf(msg -> {
					// Example: a member that left at view 9 loses its queued messages from view 8
					// but keeps those from view 9 and later. Each dropped message is recorded as
					// consumed so the recorder stays balanced.
					if (msg.getViewId() < targetViewId) {
						DIST_LOGGER.log(Level.INFO, " The message " +
								"'" + msg + "' is discarded because"
								+ " the member " + "'" + removedMember + "' does not belong"
								+ " to the cluster anymore (left at view id='" + targetViewId + "')");
						recorder.recordConsumed(msg);
						return true;
					}
					return false;
				});
			}
		}

	}

	/**
	 * Consumes the null placeholders of a queue of initial discovery messages.
	 *
	 */
	protected static class ClearInitialDiscoverPlaceholderConsumer implements SingleConsumerQueue.IConsumerProcedure<IInitialDiscoveryMessage> {
		/**
		 * Stateless, so a single shared instance serves every queue.
		 */
		private static ClearInitialDiscoverPlaceholderConsumer INSTANCE = new ClearInitialDiscoverPlaceholderConsumer();

		@Override
		public boolean consume(IInitialDiscoveryMessage item) {
			// Accepts only null placeholders.
			return item == null;
		}

		@Override
		public void complete() { }

	}

	/**
	 * Applies the pending initial discovery messages of a remote instance.
	 */
	protected class InitialMessageAction implements IAction, SingleConsumerQueue.IConsumerProcedure<IInitialDiscoveryMessage> {

		protected final String remoteAddress;

		public InitialMessageAction(String remoteAddress) {
			this.remoteAddress = remoteAddress;
		}

		@Override
		public void execute() {
			// The queue exists because UpdateAction only creates this action for keys present in
			// the map.
			SingleConsumerQueue<IInitialDiscoveryMessage> pending =
					pendingInitialMessages.get(remoteAddress);

			pending.tryConsume(this);
		}

		@Override
		public boolean consume(IInitialDiscoveryMessage msg) {
			if (msg == null) {
				// Placeholder => consume to tag the queue for a potential new discovery
				return true;
			}

			IEpoch previousAppliedTransaction = lastAppliedTransactionsWithinCluster.get(remoteAddress);

			// A non-empty discovery from an instance whose transactions were already applied:
			//  older ones are discarded, newer ones replace the previous contributions
			if (previousAppliedTransaction != null && !msg.isEmtpy()) {
				// Example: with epoch 12 already applied, a discovery at epoch 10 is dropped,
				// while one at epoch 15 first removes the old contributions at once and is then
				// applied.
				if (msg.getEpoch().getId() <= previousAppliedTransaction.getId()) {

					String warnMessage = "[" + mvPivot.getId() + "] The initial message [" + msg + "]"
							+ " should have been the first commit message, but transaction '"
							+ previousAppliedTransaction + "' has already been applied. This initial message"
							+ " is being discarded.";
					DIST_LOGGER.log(Level.WARNING, warnMessage);
					recorder.recordConsumed(msg);

					return true;
				} else {
					String warnMessage = "[" + mvPivot.getId() + "] The initial message [" + msg + "]"
							+ " is newer than the latest transaction applied. The previous contributions"
							+ " will be removed and replaced by these ones.";
					DIST_LOGGER.log(Level.WARNING, warnMessage);
					// Runs inside UpdateAction under the read lock. Passing -1 skips the view
					// test, and the member's clear view id is set to -1 for the check below.
					unsafeRemoveMembers(Collections.singleton(msg.getBroadcastingAddress()), -1L, 0L);
				}
			}

			Long lastClearViewId = lastClearViewIds.get(remoteAddress);
			// A discovery sent before the member last left the cluster is stale and is consumed
			// without being applied.
			if (lastClearViewId != null && msg.getViewId() < lastClearViewId) {
				DIST_LOGGER.log(Level.INFO, "[" + mvPivot.getId() + "] [" + msg + "] has a view id [" + msg.getViewId() + "]"
						+ " older than the last reset view id [" + lastClearViewId + "]:"
						+ " it is ignored");
				recorder.recordConsumed(msg);
				return true;
			}

			try {
				// Properties stay null unless the message is a schema discovery, in which case
				// they carry the schema discovery mark.
				Properties properties = null;

				if (msg.isSchemaDiscovery()) {
					properties = putSchemaDiscovery(new Properties());
				}

				IDistributedActivePivotVersion v =
						mvPivot.onInitialRemoteCommit(
								msg.getDimensions(),
								msg.getEpoch(),
								msg.getViewId(),
								remoteAddress,
								msg.getApplicationId(),
								msg.getPivotId(),
								properties);
				DIST_LOGGER.info("[" + mvPivot.getId() + "] " + msg + " has been applied (epoch=" + v.getEpochId() + ")");

				// The three maps change only after a successful commit. The epoch becomes the
				// starting point for this address's later transactions.
				lastAppliedTransactionsWithinCluster.put(remoteAddress, msg.getEpoch());
				lastAppliedViewIdWithinCluster.put(remoteAddress, msg.getViewId());
				lastAppliedTransactions.put(remoteAddress, msg.getEpoch());
				// Counts this application toward ApplicationManager readiness.
				applicationManager.addNewApplication(msg);
				recorder.recordConsumed(msg);

				return true;
			} catch(Exception e) {
				throw new QuartetRuntimeException(e);
			}
		}

		@Override
		public void complete() { }

	}

	/**
	 * Collects one address's queued transactions that are newer than previousCommitId into a
	 * batch, drops already applied ones, and flags gaps between epochs.
	 */
	protected class TransactionCommittedMessageConsumer implements SingleConsumerQueue.IConsumerProcedure<ITransactionCommittedMessage> {

		protected final String remoteAddress;
		protected final IEpoch previousCommitId;

		/**
		 * Null until the first message is accepted.
		 */
		protected List<ITransactionCommittedMessage> messagesToCompute;
		/**
		 * -1 means no message has been accepted yet in this batch.
		 */
		protected long lastEpochIdConsumed = -1L;
		protected boolean staleState = false;
		/**
		 * The previous epoch of the last inconsistent message, used only in the warning.
		 */
		protected long lastMissedEpochId;

		public TransactionCommittedMessageConsumer(String remoteAddress, IEpoch previousCommitId) {
			this.remoteAddress = remoteAddress;
			this.previousCommitId = previousCommitId;
		}

		public List<ITransactionCommittedMessage> tryConsume() {
			Queue<ITransactionCommittedMessage> queue = pendingRemoteTransactions.get(remoteAddress);
			ITransactionCommittedMessage msg;

			// Polls in epoch order until the queue is empty. A message that consume refused would
			// be put back, and polling would stop.
			while((msg = queue.poll()) != null) {
				if (!consume(msg)) {
					queue.add(msg);
					complete();
					break;
				}
			}

			complete();

			// Null when nothing was accepted, or when complete dropped the batch after a gap.
			return this.messagesToCompute;
		}

		@Override
		public boolean consume(ITransactionCommittedMessage msg) {
			// The queue is keyed by broadcasting address, so a message from another address is
			// treated as an error.
			if(!msg.getBroadcastingAddress().equals(remoteAddress)) {
				throw new QuartetRuntimeException("Incorrect message. Expecting a message from " + remoteAddress
						+ " but tried to process a message from " + msg.getBroadcastingAddress() + ". " + msg);
			}

			// An epoch not above the last applied one has already been applied, so it is recorded
			// as consumed and dropped.
			if (previousCommitId.getId() >= msg.getEpoch().getId()) {
				DIST_LOGGER.log(Level.INFO, "[" + mvPivot.getId() + "] " + msg + " has already been applied and is being discarded");
				recorder.recordConsumed(msg);
			} else  {
				// A message with the same epoch as the last one accepted is skipped without being
				// added to the batch.
				if (lastEpochIdConsumed == -1L || lastEpochIdConsumed != msg.getEpoch().getId()) {
					if (!checkMessagesConsistency(msg)) {
						staleState = true;
						lastMissedEpochId = msg.getPreviousEpoch().getId();
					}

					if (messagesToCompute == null) {
						messagesToCompute = new ArrayList<>();
					}
					messagesToCompute.add(msg);
					lastEpochIdConsumed = msg.getEpoch().getId();
				}
				return true;
			}

			return true;
		}

		protected boolean checkMessagesConsistency(ITransactionCommittedMessage msg) {
			// Each message must follow on from the last accepted epoch, or from the last applied
			// one for the first message of the batch. Example: with 10 applied, epoch 11 after 10
			// passes, but epoch 13 after 12 fails once 11 is the last accepted.
			long previousEpochId = msg.getPreviousEpoch().getId();
			// A previous epoch equal to either sentinel always passes.
			if (previousEpochId == ITransactionCommittedMessage.PENULTIMATE_EPOCH_INIT.getId()) {
				return true;
			}
			
			if (previousEpochId == SchemaDiscoveryMessage.SCHEMA_DISCOVERY_EPOCH.getId()) {
				return true;
			}

			if (lastEpochIdConsumed == -1L) {
				// The message is the first of the batch
				return previousEpochId <= previousCommitId.getId();
			}

			return previousEpochId <= lastEpochIdConsumed;
		}

		@Override
		public void complete() {
			// On any gap the whole batch is dropped and recorded as consumed. The address's
			// contributions are removed and discarded at once, and it is sent a restart order.
			if (staleState) {
				for (ITransactionCommittedMessage msg : messagesToCompute) {
					recorder.recordConsumed(msg);
				}

				messagesToCompute.clear();
				messagesToCompute = null;

				// Runs under UpdateAction's read lock, with -1 to skip the view test and 0 for an
				// immediate discarding removal.
				unsafeRemoveMembers(Collections.singleton(remoteAddress), -1L, 0L);
				DIST_LOGGER.log(Level.WARNING, "Some commit messages with epoch between "
						+ previousCommitId + " and " + lastMissedEpochId + " were not received."
						+ " A restart order will be sent to '" + remoteAddress);

				IDistributedMessenger<IActivePivotSession> messenger = mvPivot.getMessenger();
				// Sent asynchronously so the update thread does not wait for delivery.
				CompletionStage<Void> f = messenger.sendMessageAsynchronously(
						new RestartOrderMessage(),
						Collections.singleton(remoteAddress),
						messenger.getDefaultTimeout());
				// A failure to send the restart order is only logged.
				f.exceptionally(t -> {
					DIST_LOGGER.log(Level.WARNING, "Fail to send RestartOrderMessage to " +  remoteAddress, t);
					return null;
				});
			}
		}

	}

	/**
	 * Applies a batch of remote transactions, merged into one message when there are several.
	 */
	protected class RemoteTransactionAction implements IAction {

		protected final List<ITransactionCommittedMessage> messagesToCompute;

		public RemoteTransactionAction(List<ITransactionCommittedMessage> messagesToCompute) {
			this.messagesToCompute = messagesToCompute;
		}

		@Override
		public void execute() {
			ITransactionCommittedMessage msg;

			// Several messages are merged so that the batch becomes a single commit.
			if (messagesToCompute.size() > 1) {
				msg = new MergedTransactionCommittedMessage(messagesToCompute);
			} else {
				msg = messagesToCompute.get(0);
			}

			try {
				IDistributedActivePivotVersion v = doApplyRemoteTransactions(msg);

				if (DIST_LOGGER.isLoggable(Level.FINE) || msg.isLarge()) {
					Level level = msg.isLarge() ? Level.INFO : Level.FINE;
					DIST_LOGGER.log(level,
							"[" + mvPivot.getId() + "] " + msg + " has been applied (epoch=" + v.getEpochId() + ")");
				}

				// After the commit, each message in turn advances its address's epoch and view id,
				// so the maps end on the last message of the batch.
				for (ITransactionCommittedMessage transactionCommittedMessage : messagesToCompute) {
					IEpoch lastEpoch = transactionCommittedMessage.getEpoch();

					IEpoch previousEpoch =
							lastAppliedTransactionsWithinCluster.put(
									transactionCommittedMessage.getBroadcastingAddress(),
									lastEpoch);
					lastAppliedViewIdWithinCluster.put(
							transactionCommittedMessage.getBroadcastingAddress(),
							transactionCommittedMessage.getViewId());

					// The epochs applied for a remote instance must not go backwards
					if (previousEpoch != null && previousEpoch.getId() > lastEpoch.getId()) {
						throw new QuartetRuntimeException("The last applied transaction for "
								+ transactionCommittedMessage.getBroadcastingAddress() + " was associated to epoch "
								+ previousEpoch + " but " + " a commit message at epoch " + lastEpoch
								+ " has just been processed.");
					}

					// The acknowledged epoch is written only after the ordering check passes.
					lastAppliedTransactions.put(transactionCommittedMessage.getBroadcastingAddress(), lastEpoch);
				}

			} catch (MergeException ex) {
				throw new QuartetRuntimeException("Issue while applying the following commit message " + msg, ex);
			} finally {
				// Every message is recorded as consumed, whether it was applied or failed.
				for (ITransactionCommittedMessage transactionCommittedMessage : messagesToCompute) {
					recorder.recordConsumed(transactionCommittedMessage);
				}
			}
		}

	}

	/**
	 * Tracks the known applications whose schema discovery has been applied, and periodically
	 * logs the ones still missing.
	 */
	protected static class ApplicationManager implements IApplicationManager {

		/**
		 * An unmodifiable view over the set passed in.
		 */
		protected final Set<String> knownApplications;
		/**
		 * A concurrent set, because the update thread adds to it while other threads may read it.
		 */
		protected final Set<String> discoveryByApplication;
		protected final ScheduledExecutorService executor;

		protected ScheduledFuture<?> loggerFuture;

		public ApplicationManager(Set<String> knownApplications) {
			super();
			this.knownApplications = Collections.unmodifiableSet(knownApplications);
			this.discoveryByApplication = Collections.newSetFromMap(new ConcurrentHashMap<>());
			// One daemon thread that is used only for the periodic warning.
			this.executor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(
							r, 
							DistributedHierarchyManager.class.getSimpleName()
							+ "-application-logger-"
							+ DistributedHierarchyManager.threadNumber.getAndIncrement());
					t.setDaemon(true);
					return t;
				}
			});
		}

		@Override
		public synchronized boolean isReady() {
			// A snapshot, so the size is read once from a stable copy.
			final Set<String> discoveryDone = new HashSet<>(discoveryByApplication);
			boolean isReady = discoveryDone.size() == this.knownApplications.size();

			if (!isReady && loggerFuture == null) {
				loggerFuture = executor.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						Set<String> remainApplications = new HashSet<>(knownApplications);
						remainApplications.removeAll(discoveryByApplication);
						DIST_LOGGER.log(Level.WARNING, "The schemas of the following applications " + remainApplications + " have not been received yet.");
					}
				}, 30L, 30L, TimeUnit.SECONDS);
			} else if (isReady && loggerFuture != null) {
				// Once ready, the warning stops and its thread pool is shut down.
				loggerFuture.cancel(false);
				loggerFuture = null;
				executor.shutdownNow();
			}

			return isReady;
		}

		@Override
		public boolean isDiscoveryApplied(String applicationId) {
			return discoveryByApplication.contains(applicationId);
		}

		@Override
		public void addNewApplication(IInitialDiscoveryMessage msg) {
			discoveryByApplication.add(msg.getApplicationId());
		}

		@Override
		public boolean checkApplication(IInitialDiscoveryMessage message) {
			// A missing application id is an error, while an unknown one is only logged and
			// ignored.
			if (message.getApplicationId() == null) {
				throw new QuartetRuntimeException("Cannot retrieve application id from message " + message);
			}

			if (!this.knownApplications.contains(message.getApplicationId())) {
				DIST_LOGGER.log(Level.WARNING, "Receive a message from an unknown application " + message.getApplicationId()
				+ ". Known applications are: " + this.knownApplications + ". The message will be ignored. "
								+ "Message  = " + message);
				return false;
			}

			return true;
		}

		@Override
		public void stop() {
			// Only shuts the pool down if isReady has not already done so.
			if (!this.executor.isShutdown()) {	
				this.executor.shutdownNow();
			}
		}

	}

	/**
	 * Application manager that does not wait for any application.
	 */
	protected static class NoOpApplicationManager implements IApplicationManager {

		/**
		 * Every check passes and nothing is tracked, so transactions are applied as soon as their
		 * discovery is.
		 */
		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public boolean isDiscoveryApplied(String applicationId) {
			return true;
		}

		@Override
		public void addNewApplication(IInitialDiscoveryMessage msg) {}

		@Override
		public boolean checkApplication(IInitialDiscoveryMessage message) {
			return true;
		}

		@Override
		public void stop() {}

	}

	/**
	 * Exposed as the "RemovalDelay" monitoring attribute.
	 */
	public long getRemovalDelay() {
		return removalTaskDelay;
	}

	public Map<String, Long> getAppliedTransactions() {
		// A snapshot of epoch ids for members still in the cluster, for example {A=12}; members
		// that were removed are absent.
		Map<String, Long> map = new HashMap<>();
		lastAppliedTransactionsWithinCluster.forEach((k,e) -> map.put(k, e.getId()));

		return map;
	}

	/**
	 * The second names match getRemovalDelay and getAppliedTransactions.
	 */
	protected static final List<IProperty> AVAILABLE_ATTRIBUTES = Arrays.asList(
			new IProperty[] {
					new Property("Removal delay (in sec.)", "RemovalDelay"),
					new Property("Last applied transaction (epoch id) per remote instance", "AppliedTransactions")
			});

	/*
	 * IMonitoredComponent implementation
	 */

	// Return the recorder as DistributedHierarchyManager does not have its own
	@Override
	public IStatistics getStatistics() {
		return recorder;
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return AVAILABLE_ATTRIBUTES;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		// No operations are exposed for monitoring.
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		// This component has no monitored children.
		return null;
	}

}
