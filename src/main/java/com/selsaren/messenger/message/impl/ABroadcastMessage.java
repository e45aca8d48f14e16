package com.selsaren.messenger.message.impl;

import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.ICurrentInstanceAware;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Generic implementation of {@link IBroadcastMessage} to deal
 * with information to send and compute on a remote peer.
 *
 * Super class of every remote query message.
 *
 * @param <SessionType>
 *            Type of the session that will be used to execute the code
 * @param <AnswerType>
 *            Type of the answers obtained by each peer
 * @param <OutputType>
 *            Type of the final result, resulting from the combination of the
 *            different answers
 * @param <ContextType>
 *            Type of the local context needed by the message, providing data
 *            for operations related to copies
 */
public abstract class ABroadcastMessage<SessionType, AnswerType, OutputType, ContextType>
		implements IBroadcastMessage<SessionType, AnswerType, OutputType, ContextType>, ICurrentInstanceAware, Externalizable {
	private static final long serialVersionUID = 550L;
	
	/** Distribution logger */
    private final static transient Logger DIST_LOGGER = MessagesDistribution.getLogger(ABroadcastMessage.class);
	

	/**
	 * Generator for unique identifiers of runtime query messages
	 */
	protected static final AtomicLong idGenerator = new AtomicLong(0L);

	/**
	 * Address of the local node
	 */
	protected transient String currentAddress;

	/**
	 * Local context of the message, may be empty
	 */
	protected transient ContextType localContext;

	/**
	 * Transient duration in nanoseconds of execution of the message on the remote node
	 */
	protected transient long executionTime;

	/**
	 * Size of the message
	 */
	protected transient long size;

	/**
	 * Id of the message in the context of the broadcasting node
	 */
	protected long localMessageId = idGenerator.getAndIncrement();

	/**
	 * This ID of the node that sent the message (in following documentation, instances of nodes, pivot peers will be called broadcasting node or remote
	 * nodes)
	 */
	protected String broadcastingAddress;

	/**
	 * @return a unique implementation ID (local id of the broadcast message + IDentifier of the broadcasting node Address)
	 */
	@Override
	public String getId() {
		// The counter is per JVM, so an ID is only unique together with the broadcasting address.
		// For example, address "A" and counter 5 give "A-5". An unset address gives "null-5".
		return String.valueOf(broadcastingAddress) + "-" + localMessageId;
	}

	@Override
	public long getSize() {
		return size;
	}

	/**
	 * Sets the size of the message.
	 * 
	 * @param size
	 */
	@Override
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Process encountered exception when executing the broadcast message on this instance
	 */
	@Override
	public void processException(Exception ex) {
		DIST_LOGGER.log(Level.WARNING, "Error while computing " + this + " from " + broadcastingAddress, ex);
	}
	
	@Override
	public CompletionStage<AnswerType> executeAsync(SessionType session) throws Exception {
		CompletionStage<AnswerType> completion = null;
		// This flag makes afterExecution run only if beforeExecution completed, so an elapsed time
		// is never computed from an unset start.
		boolean started = false;
		try {
			beforeExecution(session);
			started = true;
			completion = computeAsync(session);
			// On success, afterExecution runs when the stage completes, not when computeAsync
			// returns. If computeAsync returns null, the NullPointerException is caught below,
			// afterExecution runs once, and the exception is rethrown.
			completion.whenComplete((a, t) -> afterExecution(session));
		} catch (Exception e) {
			if (started)
				afterExecution(session);
			throw e;
		}

		return completion;
	}

	/**
	 * @implNote Internal method. User has to override this method and not {@link #executeAsync(Object)} to run its code
	 * @see #executeAsync(Object)
	 */
	protected abstract CompletionStage<AnswerType> computeAsync(SessionType session) throws Exception;

	/**
	 * Prepare the remote execution of the message. Default implementation starts monitoring
	 * 
	 * @param session Session to be used for remote execution
	 */
	protected void beforeExecution(SessionType session) {
		// executionTime holds the start timestamp until afterExecution replaces it with the
		// elapsed duration. Calling afterExecution twice would subtract a duration from a
		// timestamp.
		this.executionTime = System.nanoTime();
	}

	/**
	 * Clean resources after executing the message. Default implementation computes and logs the execution time.
	 * 
	 * @param session Session used for remote execution. Must correspond to the one used in {@link #executeAsync(Object)}.
	 */
	protected void afterExecution(SessionType session) {
		this.executionTime = System.nanoTime() - executionTime;
		
		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			// Integer division truncates the result. For example, 2_500_000 ns is logged as 2ms.
			DIST_LOGGER.log(Level.FINE, "[" + currentAddress + "] " + this.toString() + " executed in " + executionTime / 1_000_000 + "ms");
		}
	}

	@Override
	public String getBroadcastingAddress() {
		return this.broadcastingAddress;
	}

	@Override
	public void setBroadcastingAddress(String broadcastingAddress) {
		// The address is set once: the first non-null value wins and later calls are ignored.
		if (this.broadcastingAddress == null) {
			this.broadcastingAddress = broadcastingAddress;
		}
	}

	@Override
	public String getCurrentAddress() {
		return this.currentAddress;
	}

	@Override
	public void setCurrentAddress(String currentAddress) {
		this.currentAddress = currentAddress;
	}

	@Override
	public ContextType getLocalContext() {
		return this.localContext;
	}

	@Override
	public void setLocalContext(ContextType context) {
		this.localContext = context;
	}

	@Override
	public Class<ContextType> getContextType() {
		return null;
	}

	@Override
	public short getFlags() {
		return 0;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "-" + getId();
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only the ID and the broadcasting address travel. Size, local context, current address
		// and execution time are transient and arrive unset. The write order must match
		// readExternal.
		out.writeLong(localMessageId);
		out.writeObject(broadcastingAddress);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.localMessageId = in.readLong();
		this.broadcastingAddress = (String) in.readObject();
	}

	@Override
	public ABroadcastMessage<SessionType, AnswerType, OutputType, ContextType> clone() {
		try {
			// This is a shallow copy. Subclasses must copy any mutable field they do not want
			// shared with the original.
			return (ABroadcastMessage<SessionType, AnswerType, OutputType, ContextType>) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new QuartetRuntimeException(ex);
		}
	}
}
