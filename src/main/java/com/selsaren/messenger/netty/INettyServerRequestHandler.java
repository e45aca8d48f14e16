package com.selsaren.messenger.netty;

import com.selsaren.messenger.message.IBroadcastResult;

import java.util.concurrent.CompletionStage;

/**
 * Executes the requests that a {@link com.selsaren.messenger.netty.impl.NettyTransporter} receives from its peers.
 */
public interface INettyServerRequestHandler {

	/**
	 * Executes a received message.
	 *
	 * @param msg The received message
	 * @return The stage completed with the result to send back to the sender
	 * @throws Exception if the message cannot be executed
	 */
	<T> CompletionStage<IBroadcastResult<T>> handleAsync(Object msg) throws Exception;

}
