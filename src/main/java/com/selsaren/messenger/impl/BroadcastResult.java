package com.selsaren.messenger.impl;

import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.message.IBroadcastResult;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The answer of one instance to a broadcast message.
 *
 * @param <T> The type of the answer
 */
public class BroadcastResult<T> implements IBroadcastResult<T>, Externalizable {

	private static final long serialVersionUID = 1L;

	/** The answer, or the {@link Throwable} raised while computing it */
	protected T answer;
	/** The time the remote execution took */
	protected long executionTime;
	/** The address of the instance that answered */
	protected IAddress address;
	/** The size in bytes of the received answer, set on reception */
	protected transient long length;

	/** Constructor for serialization */
	public BroadcastResult() {
	}

	/**
	 * Constructor.
	 *
	 * @param answer The answer
	 * @param executionTime The time the remote execution took
	 * @param address The address of the instance that answered
	 */
	public BroadcastResult(T answer, long executionTime, IAddress address) {
		this.answer = answer;
		this.executionTime = executionTime;
		this.address = address;
	}

	@Override
	public T getAnswer() {
		return answer;
	}

	@Override
	public IAddress getRemoteAddress() {
		return address;
	}

	@Override
	public long getExecutionTime() {
		return executionTime;
	}

	@Override
	public long getLength() {
		return length;
	}

	/**
	 * @param length The size in bytes of the received answer
	 */
	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(executionTime);
		out.writeObject(address);
		// The answer comes last: it may be written through a stream of its own.
		writeAnswer(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		executionTime = in.readLong();
		address = (IAddress) in.readObject();
		answer = readAnswer(in);
	}

	/**
	 * @param out The output the answer is written to
	 * @throws IOException if the answer cannot be written
	 */
	protected void writeAnswer(ObjectOutput out) throws IOException {
		out.writeObject(answer);
	}

	/**
	 * @param in The input the answer is read from
	 * @return The answer
	 * @throws IOException if the answer cannot be read
	 * @throws ClassNotFoundException if the class of the answer is unknown
	 */
	@SuppressWarnings("unchecked")
	protected T readAnswer(ObjectInput in) throws IOException, ClassNotFoundException {
		return (T) in.readObject();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [answer=" + answer + ", address=" + address + "]";
	}

}
