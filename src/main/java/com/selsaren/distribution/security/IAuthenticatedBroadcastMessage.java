package com.selsaren.distribution.security;

import com.selsaren.messenger.message.IBroadcastMessage;
import com.syvirel.biz.pivot.security.IContextValueManager;

/**
 * Interface for authenticated messages. 
 *
 */
public interface IAuthenticatedBroadcastMessage<SessionType, AnswerType, OutputType, ContextType> extends IBroadcastMessage<SessionType, AnswerType, OutputType, ContextType> {

	/**
	 * Gets the username of the message.
	 * Only authenticated broadcast message have an user that is attached to them.
	 * @return the username of the message
	 */
	String getUserName();

	/**
	 * Adds in the sent message the information that the received could need to construct his own IContextValueManager.
	 * If not specified, a basic IContextValueManager implementation is the default behavior.
	 * @param contextValueManager the ContextValueManager specific to this instance (as it should not be serialized)
	 * (The ContextValueManagers can not be serialized as the CustomDimensions need value providers to be serialized).
	 */
	void setContextValueManager(IContextValueManager contextValueManager);
}
