package com.selsaren.messenger;

import com.selsaren.messenger.message.IBroadcastMessage;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * IMessenger is responsible for sending messages and broadcast messages.
 * A set for managers is given by the connections... and setted into the messengers
 * The receivers system can be a listener pattern or just a subscribing pattern depending on the need.
 * 
 * @param <SessionType> the type of session provided by the messenger through the broadcast context
 *
 */
public interface IDistributedMessenger<SessionType> extends IAgent, IMonitoredComponent {

	public static final String DEFAULT_PLUGIN_KEY = "NETTY";

	/**
	 * Broadcast the message and wait for a response from everyone.
	 * Note : Does not broadcast to the current instance.
	 *
	 * @param message the message to broadcast
	 * @param timeout if the time at which the message arrives (it is the time between when the message was created and sent)
	 * is superior to the timeout then the query will not be executed.
	 *
	 * @param <AnswerType> the result of the query
	 * @param <OutputType> the result of the strategy
	 * @return the result of the query processed with the strategy
	 * @throws Exception Fail if there is no response or an error happened during the execution
	 */
	<AnswerType, OutputType> OutputType broadcast(IBroadcastMessage<SessionType, AnswerType, OutputType, ?> message, long timeout) throws Exception;

	/**
	 * Broadcast a message asynchronously and return the result as a CompletableFuture.
	 * The CompletableFutureStage is in charge of invoking the strategies
	 *
	 * @param message the message to broadcast
	 * @param timeout if the time at which the message arrives (it is the time between when the message was created and sent)
	 * is superior to the timeout then the query will not be executed.
	 *
	 * @param <AnswerType> the result of the query
	 * @param <OutputType> the result of the strategy
	 * @return the CompletionStage to be completed upon reception of the participants' responses and the computation of the final result, otherwise fail with an Exception
	 * @throws Exception Fail if there is no response or an error happened during the execution
	 */
	<AnswerType, OutputType> CompletionStage<OutputType> broadcastAsynchronously(IBroadcastMessage<SessionType, AnswerType, OutputType, ?> message, long timeout) throws Exception;

	/**
	 * Send the message to a selection of members.
	 * This might be used to send a message to the same instance (multi-instances distribution).
	 *
	 * @param message the message to broadcast
	 * @param timeout if the time at which the message arrives (it is the time between when the message was created and sent)
	 * is superior to the timeout then the query will not be executed.
	 * @param names the names of the instances to send the request (set to null to broadcast to all instances)
	 *
	 * @param <AnswerType> the result of the query
	 * @param <OutputType> the result of the strategy
	 * @return the result of the query processed with the strategy
	 * @throws Exception Fail if there is no response or an error happened during the execution
	 */
	<AnswerType, OutputType> OutputType sendMessage(IBroadcastMessage<SessionType, AnswerType, OutputType, ?> message, Collection<String> names, long timeout) throws Exception;

	/**
	 * Send the message to a selection of members and wait for all responses.
	 * This might be used to send a message to the same instance (multi-instances distribution).
	 * Here the messages can be processed asynchronously.
	 *
	 * @param message the message to broadcast
	 * @param timeout if the time at which the message arrives (it is the time between when the message was created and sent)
	 * is superior to the timeout then the query will not be executed.
	 * @param names the names of the datanodes to send the request (set to null to broadcast to all instances)
	 *
	 * @param <AnswerType> the result of the query
	 * @param <OutputType> the result of the strategy
	 * @return a CompletableFutureStage completed upon reception of the participants responses and computation of the final result. Otherwise fail with an Exception.
	 */
	<AnswerType, OutputType> CompletionStage<OutputType> sendMessageAsynchronously(IBroadcastMessage<SessionType, AnswerType, OutputType, ?> message, Collection<String> names, long timeout);

	/**
	 * @return the default timeout set in the configuration (> 0).
	 */
	long getDefaultTimeout();

	/**
	 * Waits, if necessary, until the cluster has a new view of the cluster with the id strictly above the provided id. If the new view id is already
	 * superior, this method will return instantly.
	 *
	 * @param viewId the id of the view that must be superior to the next view id
	 * @param timeout the longest amount of time to wait for the next view
	 * @param unit the time unit
	 * @return the view id of the new view (will be greater then the input viewId
	 *
	 * @throws InterruptedException is interrupted while waiting
	 * @throws TimeoutException if the timeout expires while waiting
	 */
	long awaitNewView(long viewId, long timeout, TimeUnit unit) throws InterruptedException, TimeoutException;

	/**
	 * Waits, if necessary, until the next IUpDownListener.onMemberChanged is called and a viewId superior to the viewId is present. If the current view id is
	 * already bigger, this method will return instantaneously.
	 *
	 * @param viewId the id of the view that must be superior to the next view id
	 * @param timeout the longest amount of time to wait for the next view
	 * @param unit the time unit
	 * @return the view id of the new view (will be greater then the input viewId
	 *
	 * @throws InterruptedException is interrupted while waiting
	 * @throws TimeoutException if the timeout expires while waiting
	 */
	long awaitViewNotification(long viewId, long timeout, TimeUnit unit) throws InterruptedException, TimeoutException;

	/**
	 * Register an agent to the UpDown framework
	 * If the service is started, the agent stops/starts to adjust its state to the messenger state
	 *
	 * @param agent the agent to register
	 * @return true if it was a success
	 * @throws AgentException if the Agent fails to start while the messenger is started
	 */
	boolean register(IDistributedAgent agent) throws AgentException;

	/**
	 * Restart the messenger. Used to reconnect in case of an hardware failure (network error, NPE or other exceptions in the code).
	 */
	void restart();

	/**
	 * Unregister an agent from the UpDown framework
	 *
	 * @param agent the agent to unregister
	 * @return true if it was a success
	 *
	 * @throws AgentException
	 */
	boolean unregister(IDistributedAgent agent) throws AgentException;

	/**
	 * Get registered agents
	 *
	 * @return the registered agents
	 */
	Set<IDistributedAgent> getRegisteredAgents();

	/**
	 * @return the current address of the messenger
	 */
	String getAddressAsString();
	
	/**
	 * @return the definition of the current address of the messenger
	 */
	IAddress getAddress();

	/**
	 * Inject the security context into the BroadcastMessage
	 *
	 * @param contextClass the type of context
	 * @param context the context itself
	 */
	<ContextType> void setMessageContext(Class<ContextType> contextClass, ContextType context);

	/**
	 * Get the context of a message
	 *
	 * @param contextClass contains information about a BroadcastMessage
	 * @param <ContextType> the generic type (optional)
	 * @return the context of the message
	 */
	<ContextType> ContextType getMessageContext(Class<ContextType> contextClass);

	/**
	 * @return the messenger executor service (allows to run action or tasks on the same thread pool)
	 */
	IDistributedExecutorService getExecutorService();

	/**
	 * @return the current view, the instance of the class should be immutable
	 */
	IClusterView getView();
}
