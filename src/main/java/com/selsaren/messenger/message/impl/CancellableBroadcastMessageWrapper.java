package com.selsaren.messenger.message.impl;

import com.selsaren.messenger.impl.CancellableDataOutput;
import com.selsaren.messenger.impl.DataInputStreamAdapter;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.concurrent.CompletionStage;

import org.jgroups.util.ByteArrayDataInputStream;

/**
 * Wrapper around {@link IBroadcastMessage} objects to make their serialization by the sender cancellable.
 * <p>
 * Serialization of the wrapped message is aborted after a timeout or on interruption, checked at a given interval.
 */
public class CancellableBroadcastMessageWrapper<SessionType, AnswerType, OutputType, ContextType> implements IBroadcastMessage<SessionType, AnswerType, OutputType, ContextType>, Externalizable {
	/**
	 * The underlying broadcast message that is cancellable.
	 */
	protected IBroadcastMessage<SessionType, AnswerType, OutputType, ContextType> underlyingMessage;

	/**
	 * Duration after which a running serialization is aborted.
	 */
	protected transient long serializationTimeout;

	/**
	 * Check interval of the interruption policy, in bytes.
	 */
	protected transient long interruptionCheckInterval;

	/**
	 * Default constructor for externalization
	 */
	public CancellableBroadcastMessageWrapper() {
		// Nothing to do
	}

	/**
	 * Wraps the given message to make it cancellable.
	 *
	 * @param underlyingMessage the {@link IBroadcastMessage} to wrap
	 * @param serializationTimeout the serialization timeout duration
	 * @param interruptionCheckInterval the interruption check interval frequency
	 */
	public CancellableBroadcastMessageWrapper(IBroadcastMessage<SessionType, AnswerType, OutputType, ContextType> underlyingMessage, long serializationTimeout, long interruptionCheckInterval) {
		this.underlyingMessage = underlyingMessage;
		this.serializationTimeout = serializationTimeout;
		this.interruptionCheckInterval = interruptionCheckInterval;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		ObjectOutputStream objectOut =
				new ObjectOutputStream(new CancellableDataOutput(out, serializationTimeout, interruptionCheckInterval));
		objectOut.writeObject(underlyingMessage);
		objectOut.flush();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		if (!(in instanceof InputStream) && !(in instanceof ByteArrayDataInputStream)) {
			throw new QuartetRuntimeException("activepivot-distribution", "EXC_DESERIALIZATION", new Object[]{in.getClass()});
		}

		// Find the input stream
		final ObjectInputStream objectIn;
		if (in instanceof ByteArrayDataInputStream) {
			objectIn = new ObjectInputStream(new DataInputStreamAdapter(in));
		} else {
			objectIn = new ObjectInputStream((InputStream) in);
		}

		// Deserialize the underlying message
		this.underlyingMessage = (IBroadcastMessage<SessionType, AnswerType, OutputType, ContextType>) objectIn.readObject();
	}

	@Override
	public IBroadcastMessage<SessionType, AnswerType, OutputType, ContextType> clone() {
		return new CancellableBroadcastMessageWrapper<>(underlyingMessage.clone(), this.serializationTimeout, this.interruptionCheckInterval);
	}

	@Override
	public String getId() {
		return underlyingMessage.getId();
	}

	@Override
	public long getSize() {
		return underlyingMessage.getSize();
	}

	@Override
	public void setSize(long size) {
		underlyingMessage.setSize(size);
	}

	@Override
	public CompletionStage<AnswerType> executeAsync(SessionType session) throws Exception {
		return underlyingMessage.executeAsync(session);
	}

	@Override
	public OutputType processReplies(Collection<IBroadcastResult<AnswerType>> answers) throws Exception {
		return underlyingMessage.processReplies(answers);
	}

	@Override
	public void processException(Exception ex) {
		underlyingMessage.processException(ex);
	}

	@Override
	public String getBroadcastingAddress() {
		return underlyingMessage.getBroadcastingAddress();
	}

	@Override
	public void setBroadcastingAddress(String broadcastingAddress) {
		underlyingMessage.setBroadcastingAddress(broadcastingAddress);
	}

	@Override
	public ContextType getLocalContext() {
		return underlyingMessage.getLocalContext();
	}

	@Override
	public void setLocalContext(ContextType context) {
		underlyingMessage.setLocalContext(context);
	}

	@Override
	public Class<ContextType> getContextType() {
		return underlyingMessage.getContextType();
	}

	@Override
	public IBroadcastMessage<SessionType, AnswerType, OutputType, ContextType> copyForRemoteExecution() {
		// Note: Do not use the underlying copyForRemoteExecution() as we want to keep the serialization cancellation in the returned message.
		return clone();
	}

	@Override
	public short getFlags() {
		return underlyingMessage.getFlags();
	}
}
