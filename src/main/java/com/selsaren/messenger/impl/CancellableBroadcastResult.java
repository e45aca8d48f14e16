package com.selsaren.messenger.impl;

import com.selsaren.messenger.IAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * A {@link BroadcastResult} whose answer is serialized through a {@link CancellableDataOutput}: the sending of an
 * answer whose serialization lasts longer than the serialization timeout is aborted.
 *
 * @param <T> The type of the answer
 */
public class CancellableBroadcastResult<T> extends BroadcastResult<T> {

	private static final long serialVersionUID = 1L;

	/** The longest time, in ms, the serialization of the answer may take */
	protected transient long serializationTimeout;
	/** The number of bytes written between two checks of the time */
	protected transient long interruptionCheckInterval;

	/** Constructor for serialization */
	public CancellableBroadcastResult() {
	}

	/**
	 * Constructor.
	 *
	 * @param answer The answer
	 * @param executionTime The time the remote execution took
	 * @param address The address of the instance that answered
	 * @param serializationTimeout The longest time, in ms, the serialization of the answer may take
	 * @param interruptionCheckInterval The number of bytes written between two checks of the time
	 */
	public CancellableBroadcastResult(T answer, long executionTime, IAddress address, long serializationTimeout, long interruptionCheckInterval) {
		super(answer, executionTime, address);
		this.serializationTimeout = serializationTimeout;
		this.interruptionCheckInterval = interruptionCheckInterval;
	}

	@Override
	protected void writeAnswer(ObjectOutput out) throws IOException {
		final ObjectOutputStream answerOut = new ObjectOutputStream(new CancellableDataOutput(out, serializationTimeout, interruptionCheckInterval));
		answerOut.writeObject(answer);
		answerOut.flush();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T readAnswer(ObjectInput in) throws IOException, ClassNotFoundException {
		return (T) new ObjectInputStream((InputStream) in).readObject();
	}

}
