package com.selsaren.distribution.impl;

import com.selsaren.messenger.impl.DataInstanceDistributionManager;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.impl.ASyncBroadcastMessage;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotSession;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Properties;

/**
 * Broadcast that acknowledges a committed epoch and view on each receiver. Replies carry nothing
 * and are ignored.
 */
public class NotificationMessage extends ASyncBroadcastMessage<IActivePivotSession, Void, Void, DataInstanceDistributionManager> {
	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** the key for property of the how much we should wait when sending this message */
	public static final String AWAIT_NOTIFICATIONS = "AWAIT_NOTIFICATIONS";
	/**
	 * "0" means no wait.
	 */
	public static final String DEFAULT_BEHAVIOR_AWAIT_NOTIFICATIONS = "0";
	/**
	 * The epoch being acknowledged
	 */
	protected IEpoch epoch;

	/**
	 * The view being acknowledged
	 */
	protected long viewId;

	/**
	 * Constructor for externalization
	 */
	public NotificationMessage() {
		// Fields are only set by readExternal.
		super();
	}

	/**
	 * Constructor
	 * @param epoch the current epoch
	 * @param viewId the view ID.
	 */
	public NotificationMessage(IEpoch epoch, long viewId) {
		super();
		this.epoch = epoch;
		this.viewId = viewId;
	}

	@Override
	protected Void compute(IActivePivotSession session) throws Exception {
		// Runs on the receiver, acknowledging on behalf of the broadcasting node.
		localContext.acknowledgeCommitMessage(broadcastingAddress, epoch, viewId);
		return null;
	}

	@Override
	public Void processReplies(Collection<IBroadcastResult<Void>> answers) throws Exception {
		return null;
	}

	@Override
	public Class<DataInstanceDistributionManager> getContextType() {
		return DataInstanceDistributionManager.class;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The write order must match readExternal: epoch first, then viewId.
		out.writeObject(epoch);
		out.writeLong(viewId);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		this.epoch = (IEpoch) in.readObject();
		this.viewId = in.readLong();
	}

	@Override
	public IBroadcastMessage<IActivePivotSession, Void, Void, DataInstanceDistributionManager> copyForRemoteExecution() {
		final NotificationMessage cloned = (NotificationMessage) super.clone();
		// The copy gets its own epoch instance, not this message's. epoch must be non-null here.
		cloned.epoch = this.epoch.clone();
		return cloned;
	}

	/**
	 * @param props the property
	 * @return how long to wait. 0 means no wait.
	 */
	public static long getNotificationTime(Properties props) {
		if (props == null) {
			// Parsed as an int, so a property value that is not an int throws
			// NumberFormatException.
			return Integer.parseInt(DEFAULT_BEHAVIOR_AWAIT_NOTIFICATIONS);
		}
		return Integer.parseInt(props.getProperty(AWAIT_NOTIFICATIONS, DEFAULT_BEHAVIOR_AWAIT_NOTIFICATIONS));
	}

	/**
	 * @param waitingTime how long to wait in <em>ms</em>
	 * @return a set of property for this behavior
	 */
	public static Properties putNotificationTime(long waitingTime) {
		final Properties props = new Properties();
		props.put(AWAIT_NOTIFICATIONS, Long.toString(waitingTime));
		return props;
	}
}
