package com.selsaren.query.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.impl.FutureValue;
import com.selsaren.distribution.IDistributedActivePivotVersion;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.impl.AQueryBroadcastMessage;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.fwk.QuartetException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * An Action is a composition of two tasks : 1) Broadcast a set of messages to a set of recipients (asynchronously), 2) Handle all the reply messages when they arrive (one
 * by one, asynchronously)
 *
 * @param <T> The returned type of the Action
 * @param <AnswerType> The type of the answer expected for the query action
 * @see AMessageWithCountedCompleter
 */
public abstract class AMessageAction<T, AnswerType> extends CancellableCountedCompleter<T> {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The pivot executing the query action */
	protected final IDistributedActivePivotVersion pivot;

	/** Cluster members whose addresses are known */
	protected final Collection<String> addressees;

	/** Messenger timeout */
	protected final long messengerTimeout;

	/** Descriptions and data holder of the messages to send */
	protected final Collection<AMessageWithCountedCompleter<AnswerType>> messages;

	/** Action result */
	protected T result;

	/**
	 * Message to send to each recipient to perform an action asynchronously.
	 *
	 * @param <AnswerType> Type of the answer content
	 */
	public static abstract class AMessageWithCountedCompleter<AnswerType> extends AQueryBroadcastMessage<AnswerType, Void> {

		/** Serial version UID */
		private static final long serialVersionUID = 1L;

		/** The action using this message (holds the messages counted completer). */
		protected transient AMessageAction<?, AnswerType> action;

		/** Result of the query on this message */
		protected transient AnswerType result;

		/**
		 * Simple constructor.
		 */
		public AMessageWithCountedCompleter() {
			super();
		}

		/**
		 * Constructor
		 *
		 * @param context The context used by the execution of the query
		 * @param userName The name of the user
		 */
		public AMessageWithCountedCompleter(final IActivePivotContext context, String userName) {
			super(context, userName);
		}

		/**
		 * @param action The action using this message (holds the messages counted completer).
		 */
		public void setAction(final AMessageAction<?, AnswerType> action) {
			this.action = action;
			this.action.addToPendingCount(1);
		}

		@Override
		protected Future<AnswerType> executeAsyncInQuery(
				CountedCompleter<?> completer,
				IActivePivotSession session) throws QuartetException {
			return new FutureValue<>(executeInQuery(session));
		}

		protected abstract AnswerType executeInQuery(IActivePivotSession session) throws QuartetException;

		@Override
		public Void processReplies(Collection<IBroadcastResult<AnswerType>> answers) throws Exception {
			// Should be only one for now
			assert (answers != null && answers.size() == 1);

			if (answers != null) {
				IBroadcastResult<AnswerType> res = answers.iterator().next();
				if (res != null) {
					this.result = res.getAnswer();
				}
			}

			// Notify the associated task that this reply is handled.
			this.action.tryComplete();

			return null;
		}

		/**
		 * @return The result of the query, once {@link #processReplies(Collection)} has executed.
		 */
		public AnswerType getResult() {
			return this.result;
		}

		@Override
		public void processException(Exception e) {
			this.action.completeExceptionally(e);
		}
	}

	/**
	 * Simple constructor.
	 *
	 * @param parent Will be invoked when {@link #propagateCompletion()} is called on this task (after its last message is considered as handled). Can be null.
	 * @param pivot The pivot executing the query action
	 * @param remoteInstances Addresses of the instances to which the query should be messaged
	 * @param messengerTimeout Messenger timeout
	 */
	public AMessageAction(CancellableCountedCompleter<?> parent,
			IDistributedActivePivotVersion pivot,
			String[] remoteInstances,
			long messengerTimeout) {
		this(
				parent,
				pivot,
				remoteInstances != null ? Arrays.asList(remoteInstances) : Collections.<String>emptyList(),
				messengerTimeout);
	}

	/**
	 * Simple constructor.
	 *
	 * @param parent Will be invoked when {@link #propagateCompletion()} is called on this task (after its last message is considered as handled). Can be null.
	 * @param pivot The pivot executing the query action
	 * @param remoteInstances Addresses of the instances to which the query should be messaged
	 * @param messengerTimeout Messenger timeout
	 */
	public AMessageAction(CancellableCountedCompleter<?> parent,
			IDistributedActivePivotVersion pivot,
			Collection<String> remoteInstances,
			long messengerTimeout) {
		super(parent);
		this.pivot = pivot;
		this.addressees = remoteInstances;
		this.messages = new ArrayList<>(this.addressees != null ? this.addressees.size() : 0);
		this.messengerTimeout = messengerTimeout;
	}

	protected void computeSafely() throws Throwable {
		if (addressees == null) {
			// Nothing to do
			return;
		}

		// Send one message per recipient address
		for (String addressee : this.addressees) {
			AMessageWithCountedCompleter<AnswerType> message = createMessage(addressee);
			message.setAction(this);
			// Save reference
			this.messages.add(message);
			this.pivot
					.getMessenger()
					.sendMessageAsynchronously(message, Collections.singleton(addressee), this.messengerTimeout);
		}
	}

	/**
	 *
	 * @param addressee The address of the recipient of the message
	 * @return A message, which can be asynchronously sent to the input address.
	 */
	protected abstract AMessageWithCountedCompleter<AnswerType> createMessage(String addressee);

	protected void afterCompute(Throwable ex) {
		tryComplete();
	}

	@Override
	protected void setRawResult(T t) {
		this.result = t;
	}

	@Override
	public T getRawResult() {
		return this.result;
	}

}
