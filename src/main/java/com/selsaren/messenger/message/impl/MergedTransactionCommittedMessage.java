/*
 * Combines several transaction-committed messages from the same broadcasting instance into one
 * message that reports their combined view id, epoch, size flag and removed locations. The
 * constructor takes the pivot id, properties and sender address from the first message, then scans
 * all of them to keep the highest view id and epoch id, set the large flag if any is large, and
 * merge the removed-location factories. The merged message is a summary only: contributions and
 * removals are null, and computing, replying, serialization, remote copying and the previous epoch
 * all throw UnsupportedOperationException. Callers reach the individual messages through
 * getMergedMessages.
 */
package com.selsaren.messenger.message.impl;

import com.selsaren.messenger.IDistributedHierarchyManager;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.ITransactionCommittedMessage;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Transaction Committed message that contains several other messages as sub-elements.
 */
public class MergedTransactionCommittedMessage
		extends ASyncBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager>
		implements ITransactionCommittedMessage {

	private static final long serialVersionUID = 1L;

	/** pivot Id to which this message is destined. */
	protected final String pivotId;

	/** Additional properties set in this message. */
	protected final Properties properties;

	/** The messages to merge */
	protected final List<ITransactionCommittedMessage> messages;

	/** See {@link ITransactionCommittedMessage#getEpoch()} */
	protected IEpoch epoch;

	/** See {@link ITransactionCommittedMessage#getViewId()} */
	protected long viewId;

	/**
	 * See {@link ITransactionCommittedMessage#isLarge()}: The merged message is large if at least one of the message to merge were.
	 */
	protected boolean isLarge;

	/**
	 * Merge of all the non-null {@link ITransactionCommittedMessage#getRemovedLocationsExpanderFactory()} of the merged messages.
	 */
	protected ILocationExpanderFactory removedLocationExpanderFactory;

	/**
	 * The list must be non-empty and the first message must have a non-null broadcasting address;
	 * the list is stored as given, not copied.
	 */
	public MergedTransactionCommittedMessage(List<ITransactionCommittedMessage> messages) {
		super();
		this.messages = messages;

		final ITransactionCommittedMessage firstMessage = messages.get(0);
		this.pivotId = firstMessage.getPivotId();
		this.properties = firstMessage.getProperties();
		this.broadcastingAddress = firstMessage.getBroadcastingAddress();
		this.isLarge = firstMessage.isLarge();
		this.viewId = firstMessage.getViewId();
		this.epoch = firstMessage.getEpoch();
		
		// Keep the latest viewID and epoch, and check that all messages come from the same broadcasting address.
		for (int i = 0; i < messages.size(); i++) {
			// The scan starts at index 0, so the first message is compared with itself, which
			// always passes.
			final ITransactionCommittedMessage message = messages.get(i);
			// Any message from another address aborts construction, so a merged message never
			// mixes senders.
			if (!this.broadcastingAddress.equals(message.getBroadcastingAddress())) {
				throw new QuartetRuntimeException("Different " + ITransactionCommittedMessage.class + " cannot be processed simultaneously. Only messages from the same remote instances are allowed to be merge.");
			}
			// Keeps the largest view id: for view ids 4, 9 and 7, the result is 9.
			if (this.viewId < message.getViewId()) {
				this.viewId = message.getViewId();
			}
			// Epochs are compared by id only; on a tie the earlier message's epoch is kept.
			if (this.epoch.getId() < message.getEpoch().getId()) {
				this.epoch = message.getEpoch();
			}
			
			if (message.isLarge()) {
				this.isLarge = true;
			}

			// Null factories are skipped; the first non-null one is adopted as is and later ones
			// are merged into it. For null, A, B the result is A.merge(B).
			if (this.removedLocationExpanderFactory != null && message.getRemovedLocationsExpanderFactory() != null) {
				this.removedLocationExpanderFactory = this.removedLocationExpanderFactory.merge(message.getRemovedLocationsExpanderFactory());
			} else if (this.removedLocationExpanderFactory == null && message.getRemovedLocationsExpanderFactory() != null) {
				this.removedLocationExpanderFactory = message.getRemovedLocationsExpanderFactory();
			}

		}

	}
	
	@Override
	public boolean isLarge() {
		return this.isLarge;
	}

	public List<ITransactionCommittedMessage> getMergedMessages() {
		return messages;
	}

	@Override
	public long getViewId() {
		return this.viewId;
	}

	@Override
	public IEpoch getEpoch() {
		return this.epoch;
	}

	/**
	 * The throw always happens; the return exists only to satisfy the compiler.
	 */
	@Override
	public IEpoch getPreviousEpoch() {
		throwUnsupportedOperationException();
		return null;
	}
	/**
	 * @see ITransactionCommittedMessage#getPivotId()
	 */
	@Override
	public String getPivotId() {
		return this.pivotId;
	}

	/**
	 * Returns null rather than an empty list; the contributions live in the individual messages.
	 */
	@Override
	public List<? extends IHierarchy> getContributions() {
		return null;
	}

	@Override
	public List<? extends IHierarchy> getRemovals() {
		return null;
	}

	@Override
	public ILocationExpanderFactory getRemovedLocationsExpanderFactory() {
		return this.removedLocationExpanderFactory;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName());
		builder.append("[size=" + this.messages.size());
		builder.append("; {");

		// Display only the first small number of messages in the toString method.
		int i = 0;
		// Appends at most six messages (i from 0 to 5), then closes with "... }" when it stops at
		// the cap or "}" when the list runs out.
		for (final Iterator<ITransactionCommittedMessage> it = messages.iterator();; i++) {
			final ITransactionCommittedMessage e = it.next();
			builder.append(e);
			if (i == 5) {
				// We break even if there are some elements remaining in the list
				builder.append("... }").toString();
				break;
			}
			if (!it.hasNext()) {
				builder.append('}').toString();
				break;
			}

			builder.append(',').append(' ');
		}

		builder.append(']');
		return builder.toString();
	}

	/**
	 * Shared by every operation this summary message cannot perform.
	 */
	protected static void throwUnsupportedOperationException() {
		throw new UnsupportedOperationException("This method is not supported by this implementation of " + ITransactionCommittedMessage.class);
	}

	/**
	 * The merged message is never executed itself; the messages it holds carry the work.
	 */
	@Override
	protected Void compute(IActivePivotSession session) throws Exception {
		throwUnsupportedOperationException();
		return null;
	}

	@Override
	public Void processReplies(Collection<IBroadcastResult<Void>> answers) throws Exception {
		throwUnsupportedOperationException();
		return null;
	}

	/**
	 * Cannot be externalized in either direction, so it must never be sent over the wire.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		throwUnsupportedOperationException();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		throwUnsupportedOperationException();
	}

	/**
	 * The context is ignored and getLocalContext always returns null.
	 */
	@Override
	public void setLocalContext(IDistributedHierarchyManager context) {
		// NOOP
	}

	@Override
	public IDistributedHierarchyManager getLocalContext() {
		return null;
	}

	@Override
	public IBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager> copyForRemoteExecution() {
		throwUnsupportedOperationException();
		return null;
	}
	
}
