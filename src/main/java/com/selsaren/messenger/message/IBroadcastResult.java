package com.selsaren.messenger.message;

import com.selsaren.messenger.IAddress;

import java.io.Serializable;

/**
 * Wrapper of message answers that are sent back to the coordinating application.
 * This container wraps the results in order to also send information on the operation's performance.
 * 
 * @param <T> Type of result answer
 */
public interface IBroadcastResult<T> extends Serializable {
	/**
	 * Return the answer of a remote computation.
	 * @return the answer
	 */
	public T getAnswer();
	
	/**
	 * Return the address of the remote computation. It can be a real remote one in case
	 * of a cluster or a local one on a standalone one. 
	 * @return the remote address of the computation.
	 */
	public IAddress getRemoteAddress();

	/** 
	 * Return the time of execution of the message.
	 * @return time of remote execution
	 */
	public long getExecutionTime();

	/**
	 * Return the length in bytes of the remote answer
	 * @return answer length
	 */
	public long getLength();
}
