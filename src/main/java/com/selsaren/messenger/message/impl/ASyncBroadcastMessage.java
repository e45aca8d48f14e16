package com.selsaren.messenger.message.impl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Extension of {@link ABroadcastMessage} dedicated to messages whose result is computed synchronously.
 * <p>
 * This allows easier implementation, however should be used carefully because the computation blocks the thread executing the message.
 */
public abstract class ASyncBroadcastMessage<SessionType, AnswerType, OutputType, ContextType> extends ABroadcastMessage<SessionType, AnswerType, OutputType, ContextType> {
	@Override
	protected CompletionStage<AnswerType> computeAsync(SessionType session) throws Exception {
		AnswerType result = compute(session);
		return CompletableFuture.completedFuture(result);
	}

	/**
	 * @implNote Internal method. User has to override this method
	 */
	protected abstract AnswerType compute(SessionType session) throws Exception;
}
