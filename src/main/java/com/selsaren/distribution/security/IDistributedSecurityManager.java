package com.selsaren.distribution.security;

import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * The Distributed security manager is in charge of authenticating the messages in the 
 * distributed mode.
 *
 */
public interface IDistributedSecurityManager extends IExtendedPluginValue {
	
	public final static String DEFAULT_PLUGIN_KEY = "DISTRIBUTED_SECURITY_MANAGER";
	
	/**
	 * Authenticates the message, replacing the authentication by the user in the message.
	 * The message username should be the username of the user authenticated on the cube.
	 * @param message the message
	 * @see {@link com.selsaren.distribution.security.IAuthenticatedBroadcastMessage IAuthenticatedBroadcastMessage} for the security context
	 */
	void authenticate(IAuthenticatedBroadcastMessage<?, ?, ?, ?> message);

	/**
	 * Remove any security information from the security holders, 
	 * this avoid keeping security details on threads (for security and memory leak reasons)
	 */
	void clearSecurity();
	
}
