package com.selsaren.messenger.impl;

import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.message.IBroadcastResult;

/**
 * The answer of one instance to a broadcast message.
 *
 * @param <T> The type of the answer
 */
public class BroadcastResult<T> implements IBroadcastResult<T> {

	private static final long serialVersionUID = 1L;

	/** The answer, or the {@link Throwable} raised while computing it */
	protected final T answer;
	/** The time the remote execution took */
	protected final long executionTime;
	/** The address of the instance that answered */
	protected final IAddress address;
	/** The size in bytes of the received answer, set on reception */
	protected transient long length;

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
	public String toString() {
		return getClass().getSimpleName() + " [answer=" + answer + ", address=" + address + "]";
	}

}
