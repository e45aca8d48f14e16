package com.selsaren.messenger.impl;

import com.selsaren.distribution.impl.MessengerUtil;
import com.selsaren.distribution.impl.NotificationMessage;
import com.selsaren.messenger.IClusterView;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.impl.CancellableBroadcastMessageWrapper;
import com.selsaren.messenger.message.impl.CompositeDiscoveryMessage;
import com.selsaren.messenger.message.impl.EmptyInitialDiscoveryMessage;
import com.selsaren.messenger.message.impl.InitialDiscoveryMessage;
import com.selsaren.messenger.message.impl.SchemaDiscoveryMessage;
import com.selsaren.messenger.message.impl.TransactionCommittedMessage;
import com.selsaren.messenger.message.impl.TransactionInitialCommittedMessage;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.impl.MultiVersionDataActivePivot;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.definitions.IClusterDefinition;
import com.syvirel.biz.pivot.definitions.IMessengerDefinition;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.fwk.AgentException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The distribution manager of a data cube. When query nodes answer its hello message, it sends each of them the
 * initial discovery its answer calls for:
 * <ul>
 * <li>an {@link EmptyInitialDiscoveryMessage} to a query node that already knows the current epoch of the cube,</li>
 * <li>a {@link SchemaDiscoveryMessage} with the members in a {@link TransactionInitialCommittedMessage}, in a
 * {@link CompositeDiscoveryMessage}, to a query node that has already discovered the application of the cube,</li>
 * <li>an {@link InitialDiscoveryMessage} otherwise.</li>
 * </ul>
 * With the messenger property <code>serializationDiscoveryTimeout</code> set, the discovery is sent in a
 * {@link CancellableBroadcastMessageWrapper}.
 * <p>
 * While it runs, it follows the commits of the cube and sends each one to the query nodes in a
 * {@link TransactionCommittedMessage}. A commit whose properties hold {@link NotificationMessage#AWAIT_NOTIFICATIONS}
 * waits, that many ms at most, until every query node has acknowledged it with a {@link NotificationMessage}.
 */
public class DataInstanceDistributionManager extends AInstanceDistributionManager {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = MessagesDistribution.getLogger(DataInstanceDistributionManager.class);

	/** The messenger property: the default of <code>executeInDataCube</code> for the post-processed measures */
	public static final String EXECUTE_IN_DATA_CUBE_PROPERTY = "executeInDataCube";

	/** The epoch of the last commit that each query node acknowledged */
	protected final Map<String, IEpoch> acknowledgedEpochs = new ConcurrentHashMap<>();

	/** The epoch of the last commit sent to the query nodes, or of the version they discover */
	protected volatile IEpoch previousEpoch;

	/** Sends the commits of the cube to the query nodes */
	protected final ITransactionListener<IActivePivotTransactionInfo> commitListener = new ITransactionListener<IActivePivotTransactionInfo>() {

		@Override
		public void transactionStarted(String transactionManagerId, long transactionId) {
			// Nothing to send before the commit
		}

		@Override
		public void transactionRolledBack(String transactionManagerId, long transactionId) {
			// Nothing was committed
		}

		@Override
		public void transactionCommitted(String transactionManagerId, long transactionId, IActivePivotTransactionInfo transactionInfo) {
			sendCommit(transactionInfo);
		}
	};

	/**
	 * Constructor.
	 *
	 * @param pivot The data cube
	 * @param clusterDefinition The definition of the cluster of the cube
	 */
	public DataInstanceDistributionManager(MultiVersionDataActivePivot pivot, IClusterDefinition clusterDefinition) {
		super(pivot, clusterDefinition);
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Sends each query node that answered the hello message the initial discovery its answer calls for.
	 *
	 * @param viewId The id of the view the hello message was sent in
	 * @param answers The answers to the hello message, per query node; a <code>null</code> answer means that the node
	 *        cannot receive a discovery for now
	 */
	public void sendAsynchronouslyInitialDiscoveryMessage(long viewId, Map<String, HelloMessage.HelloMessageAnswer> answers) {
		final IActivePivotVersion version = pivot.getHead();
		final String applicationId = pivot.getApplicationId();
		final IMessengerDefinition messengerDefinition = clusterDefinition.getMessengerDefinition();
		final boolean executeInDataCube = MessengerUtil.getPropertyValue(messengerDefinition, EXECUTE_IN_DATA_CUBE_PROPERTY, false);
		final long serializationTimeout = Long.parseLong(MessengerUtil.getPropertyValue(messengerDefinition, "serializationDiscoveryTimeout", "-1"));
		final long interruptionCheckInterval = Long.parseLong(MessengerUtil.getPropertyValue(messengerDefinition, "interruptionCheckInterval", "1000"));

		for (Map.Entry<String, HelloMessage.HelloMessageAnswer> entry : answers.entrySet()) {
			final String queryNode = entry.getKey();
			final HelloMessage.HelloMessageAnswer answer = entry.getValue();
			if (answer == null) {
				continue;
			}

			IBroadcastMessage<IActivePivotSession, Void, Void, ?> message;
			if (answer.getLastKnownEpoch() == version.getEpoch().getId()) {
				message = new EmptyInitialDiscoveryMessage(viewId, pivotId, applicationId, version.getEpoch().getId());
			} else if (answer.isDiscoveryApplied()) {
				message = new CompositeDiscoveryMessage(
						new SchemaDiscoveryMessage(viewId, version, applicationId, answer.useApplicationMeasureGroups(), answer.useApplicationMeasureNames(),
								answer.useApplicationMeasureGroupsSuffix(), executeInDataCube),
						new TransactionInitialCommittedMessage(viewId, version));
			} else {
				message = new InitialDiscoveryMessage(viewId, version, applicationId, answer.useApplicationMeasureGroups(), answer.useApplicationMeasureNames(),
						answer.useApplicationMeasureGroupsSuffix(), executeInDataCube);
			}
			if (serializationTimeout > 0L) {
				message = new CancellableBroadcastMessageWrapper<>(message, serializationTimeout, interruptionCheckInterval);
			}

			final IBroadcastMessage<IActivePivotSession, Void, Void, ?> sent = message;
			LOGGER.log(Level.INFO, "[" + pivotId + "] sends " + sent + " to " + queryNode);
			messenger.sendMessageAsynchronously(sent, Collections.singleton(queryNode), messenger.getDefaultTimeout()).whenComplete((r, t) -> {
				if (t != null) {
					LOGGER.log(Level.WARNING, "[" + pivotId + "] " + sent + " could not be applied by " + queryNode, t);
				}
			});
		}
	}

	@Override
	protected void doStart(State previous) throws AgentException {
		super.doStart(previous);
		follow();
	}

	@Override
	protected void doResume(State previous) throws AgentException {
		super.doResume(previous);
		follow();
	}

	@Override
	protected void doPause(State previous) throws AgentException {
		pivot.getListeners().remove(commitListener);
		super.doPause(previous);
	}

	@Override
	protected void doStop(State previous) throws AgentException {
		pivot.getListeners().remove(commitListener);
		super.doStop(previous);
	}

	/**
	 * Follows the commits of the cube from its current version on: the query nodes discover that version.
	 */
	protected void follow() {
		final IActivePivotVersion head = pivot.getHead();
		previousEpoch = head == null ? null : head.getEpoch();
		if (!pivot.getListeners().contains(commitListener)) {
			pivot.getListeners().add(commitListener);
		}
	}

	/**
	 * Sends a commit of the cube to the query nodes of the current view and, if the commit asks for it, waits for
	 * their acknowledgements.
	 *
	 * @param info The transaction info of the commit
	 */
	protected void sendCommit(IActivePivotTransactionInfo info) {
		final IEpoch previous = previousEpoch;
		previousEpoch = info.getEpoch();
		final IClusterView view = messenger.getView();
		if (view == null || view.getClusterMembers().isEmpty()) {
			return;
		}
		final TransactionCommittedMessage message = new TransactionCommittedMessage(info, view.getViewId(), previous);
		try {
			messenger.broadcastAsynchronously(message, messenger.getDefaultTimeout()).whenComplete((r, t) -> {
				if (t != null) {
					LOGGER.log(Level.WARNING, "[" + pivotId + "] " + message + " could not be sent", t);
				}
			});
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "[" + pivotId + "] " + message + " could not be sent", e);
			return;
		}
		final long waitingTime = NotificationMessage.getNotificationTime(info.getProperties());
		if (waitingTime > 0L) {
			awaitAcknowledgements(view.getClusterMembers(), info.getEpoch(), waitingTime);
		}
	}

	/**
	 * Waits until query nodes have acknowledged a commit.
	 *
	 * @param queryNodes The query nodes
	 * @param epoch The epoch of the commit
	 * @param waitingTime How long to wait at most, in ms
	 */
	protected void awaitAcknowledgements(Collection<String> queryNodes, IEpoch epoch, long waitingTime) {
		final long end = System.currentTimeMillis() + waitingTime;
		synchronized (acknowledgedEpochs) {
			while (!queryNodes.stream().allMatch(node -> acknowledgedEpochs.containsKey(node) && acknowledgedEpochs.get(node).getId() >= epoch.getId())) {
				final long wait = end - System.currentTimeMillis();
				if (wait <= 0L) {
					LOGGER.log(Level.WARNING, "[" + pivotId + "] The commit at " + epoch + " was not acknowledged by all of " + queryNodes + " within "
							+ waitingTime + " ms");
					return;
				}
				try {
					acknowledgedEpochs.wait(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	@Override
	public void acknowledgeCommitMessage(String sender, IEpoch epoch, long messageId) {
		synchronized (acknowledgedEpochs) {
			acknowledgedEpochs.merge(sender, epoch, (previous, current) -> current.getId() > previous.getId() ? current : previous);
			acknowledgedEpochs.notifyAll();
		}
	}

}
