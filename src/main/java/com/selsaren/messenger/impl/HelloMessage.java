package com.selsaren.messenger.impl;

import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IDistributedHierarchyManager;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.impl.ASyncBroadcastMessage;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link IBroadcastMessage} sent to discover other cluster members.
 * It is executed on the remote cluster members to:
 * - Check the instance is not already in a state where no more initial discoveries are allowed
 * - Send back the last known epoch from the remote instance.
 * 
 */
public class HelloMessage<SessionType> extends ASyncBroadcastMessage<SessionType, HelloMessage.HelloMessageAnswer, Map<String, HelloMessage.HelloMessageAnswer>, IDistributedHierarchyManager> {
	/** Serialization UID */
	private static final long serialVersionUID = 1L;
	/** The Distributed messengers logger */
	protected static final transient Logger DIST_LOGGER = MessagesDistribution.getLogger(HelloMessage.class);

	/** The identifier of the application */
	protected String applicationId;

	/** Constructor for deserialization, do not use
	 */
	public HelloMessage() {
		/* Empty constructor for serialization */
	}

	/**
	 * Creates a message to discover other cluster members
	 *
	 * @param applicationId
	 * 			The application id
	 */
	public HelloMessage(String applicationId) {
		this.applicationId = applicationId;
	}

	@Override
	public Class<IDistributedHierarchyManager> getContextType() {
		return IDistributedHierarchyManager.class;
	}

	/** Retrieves the local context provider and sanity-checks its consistency */
	protected IDistributedHierarchyManager ensureLocalContext() {
		final IDistributedHierarchyManager manager = getLocalContext();
		if (manager == null) {
			throw new QuartetRuntimeException("Could not find context of type " + IDistributedHierarchyManager.class);
		}
		if (broadcastingAddress == null) {
			throw new QuartetRuntimeException("The address of the originating broadcasting instance is null!");
		}
		return manager;
	}

	@Override
	protected HelloMessageAnswer compute(SessionType session) {
		final IDistributedHierarchyManager manager = ensureLocalContext();

		final String broadcastingAddress = getBroadcastingAddress();
		if (manager.canReceiveDiscoveryMessage(getBroadcastingAddress())) {
			final HelloMessageAnswer answer = doCompute(manager);

			DIST_LOGGER.log(
					Level.INFO,
					this.getClass().getSimpleName() + " received from " +
							broadcastingAddress +
							", sending back: " + answer);

			return answer;
		} else {
			DIST_LOGGER.log(
					Level.INFO,
					this.getClass().getSimpleName() + " received from " +
							broadcastingAddress +
							", but this instance cannot accept any more initial discoveries for now");
		}

		return null;
	}

	/** Standard compute operation of the hello message */
	protected HelloMessageAnswer doCompute(IDistributedHierarchyManager manager) {
		final IEpoch e = manager.getMostRecentAcknowledgedEpoch(broadcastingAddress);
		final boolean discoveryApplied = manager.isDiscoveryApplied(applicationId);

		return new HelloMessageAnswer(
				e != null ? e.getId() : -1,
				discoveryApplied,
				manager.getPivot().useApplicationMeasureGroups(),
				manager.getPivot().useApplicationMeasureNames(),
				manager.getPivot().useApplicationMeasureGroupsSuffix());
	}

	@Override
	public Map<String, HelloMessageAnswer> processReplies(Collection<IBroadcastResult<HelloMessageAnswer>> answers) {
		if (answers != null && !answers.isEmpty()) {
			final Map<String, HelloMessageAnswer> mergeResult = new HashMap<>(answers.size());

			for (final IBroadcastResult<HelloMessageAnswer> result : answers) {
				if (result != null) {
					mergeResult.put(result.getRemoteAddress().getAddress(), result.getAnswer());
				}
			}

			return mergeResult;
		} else {
			return Collections.emptyMap();
		}
	}

	@Override
	public IBroadcastMessage<SessionType, HelloMessageAnswer, Map<String, HelloMessageAnswer>, IDistributedHierarchyManager> copyForRemoteExecution() {
		return clone();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		applicationId = in.readUTF();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeUTF(applicationId);
	}

	/** The answer of the hello message */
	public static class HelloMessageAnswer implements Externalizable {

		/** Whether the use of the application measure groups is active or not */
		protected boolean useApplicationMeasureGroups;

		/**  Whether the use of the application measure names is active or not */
		protected boolean useApplicationMeasureNames;

		/**  Whether the use of the application measure group suffixes is active or not */
		protected boolean useApplicationMeasureGroupsSuffix;


		/** The discovery has been applied */
		protected boolean discoveryApplied;

		/** The last know epoch id */
		protected long lastKnownEpoch;

		/**
		 * Constructor for deserialization, do not use
		 */
		public HelloMessageAnswer() {
			/* Empty constructor for serialization */
		}

		/**
		 * Answer which contains the last know epoch id
		 */
		public HelloMessageAnswer(
				long lastKnownEpoch,
				boolean discoveryApplied,
				boolean useApplicationMeasureGroups,
				boolean useApplicationMeasureNames,
				boolean useApplicationMeasureGroupsSuffix) {
			this.lastKnownEpoch = lastKnownEpoch;
			this.discoveryApplied = discoveryApplied;
			this.useApplicationMeasureGroups = useApplicationMeasureGroups;
			this.useApplicationMeasureNames = useApplicationMeasureNames;
			this.useApplicationMeasureGroupsSuffix = useApplicationMeasureGroupsSuffix;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeLong(lastKnownEpoch);
			out.writeBoolean(discoveryApplied);
			out.writeBoolean(useApplicationMeasureGroups);
			out.writeBoolean(useApplicationMeasureNames);
			out.writeBoolean(useApplicationMeasureGroupsSuffix);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			lastKnownEpoch = in.readLong();
			discoveryApplied = in.readBoolean();
			useApplicationMeasureGroups = in.readBoolean();
			useApplicationMeasureNames = in.readBoolean();
			useApplicationMeasureGroupsSuffix = in.readBoolean();
		}

		public long getLastKnownEpoch() {
			return lastKnownEpoch;
		}

		public boolean isDiscoveryApplied() {
			return this.discoveryApplied;
		}

		public boolean useApplicationMeasureGroups() {
			return useApplicationMeasureGroups;
		}

		public boolean useApplicationMeasureGroupsSuffix() {
			return useApplicationMeasureGroupsSuffix;
		}

		public boolean useApplicationMeasureNames() {
			return useApplicationMeasureNames;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append(this.getClass().getSimpleName());
			builder.append(" [useApplicationMeasureGroups=");
			builder.append(useApplicationMeasureGroups);
			builder.append(", useApplicationMeasureNames=");
			builder.append(useApplicationMeasureNames);
			builder.append(", useApplicationMeasureGroupsSuffix=");
			builder.append(useApplicationMeasureGroupsSuffix);
			builder.append(", discoveryApplied=");
			builder.append(discoveryApplied);
			builder.append(", lastKnownEpoch=");
			builder.append(lastKnownEpoch);
			builder.append("]");
			return builder.toString();
		}
	}
}
