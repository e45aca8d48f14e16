package com.selsaren.messenger.message;

import com.syvirel.fwk.IClone;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.CompletionStage;

/**
 * This interface describes a custom message that can be broadcasted to a set of
 * remote Activepivot instances, execute code on each, and compute the different
 * results afterwards.
 * 
 * <br><br>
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
public interface IBroadcastMessage<SessionType, AnswerType, OutputType, ContextType> extends Serializable, IClone<IBroadcastMessage<SessionType, AnswerType, OutputType, ContextType>> {

	/**
	 * Returns a unique ID for the message. This ID is used to distinguish different query messages across the network.
	 * <p>
	 * This is a required property on {@link IBroadcastMessage}.
	 * 
	 * @return the ID
	 */
	public String getId();

	/**
	 * Returns the size of the message.
	 * @return the size
	 */
	public long getSize();

	/**
	 * Sets the size of the message.
	 * 
	 * @param size the size
	 */
	public void setSize(long size);
	
	/**
	 * Executes the message with the given session.
	 * 
	 * @param session the session
	 * @return the answer
	 * @throws Exception exception thrown by the user
	 */
	public CompletionStage<AnswerType> executeAsync(SessionType session) throws Exception;

	/**
	 * Combines the answers of the peers into the final output of the message.
	 * @param answers the answers
	 * @return the output
	 * @throws Exception exception
	 */
	public OutputType processReplies(Collection<IBroadcastResult<AnswerType>> answers) throws Exception;

	/**
	 * This method is invoked when the execution of the message raises an exception.
	 * @param ex exception
	 */
	public void processException(Exception ex);

	/**
	 * Returns the address of the node that broadcast the message.
	 * 
	 * @return the broadcasting address
	 */
	public String getBroadcastingAddress();

	/**
	 * Sets the address of the node that broadcasts the message.
	 * 
	 * @param broadcastingAddress the broadcasting address
	 */
	public void setBroadcastingAddress(String broadcastingAddress);

	/**
	 * Returns the local context of the message, which is not sent to remote nodes.
	 * 
	 * @return local context
	 */
	public ContextType getLocalContext();

	/**
	 * Sets the local context. It holds the local data the message may access when processing remote replies.
	 * 
	 * @param localContext context
	 */
	public void setLocalContext(ContextType localContext);

	/**
	 * Returns the type of this broadcast message's local context
	 *
	 * @return the type of this broadcast message's local context
	 */
	public Class<ContextType> getContextType();

	/**
	 * Returns a copy of this instance to be used for remote execution. The local context is not needed on target nodes.
	 * 
	 * @return Message to be run in remote
	 */
	public IBroadcastMessage<SessionType, AnswerType, OutputType, ContextType> copyForRemoteExecution();

	/**
	 * Returns the JGroups message flags used when broadcasting this message.
	 * @return the flags
	 */
	public short getFlags();
}
