package com.selsaren.distribution.security.impl;

import com.selsaren.distribution.security.IAuthenticatedBroadcastMessage;
import com.selsaren.distribution.security.IDistributedSecurityManager;
import com.syvirel.biz.pivot.security.IUserDetailsService;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;
import com.syvirel.fwk.security.QuartetSecurityException;

/**
 * Abstract distributed manager.
 * Authenticate the message (having the correct session in the security holder).
 * 
 *
 */
public abstract class ADistributedSecurityManager implements IDistributedSecurityManager {

	private static final long serialVersionUID = 1L;

	/** The Security facade is the interface for the security holder */
	protected final ISecurityFacade securityFacade;

	/** The userDetailsService is used to get the SecurityDetails */
	protected IUserDetailsService userDetailsService;

	/**
	 * @param securityFacade the security facade used to set the current security details
	 */
	public ADistributedSecurityManager(ISecurityFacade securityFacade) {
		this.securityFacade = securityFacade;		
	}

	/**
	 * @param userDetailsService the userDetailsService to set
	 */
	public void setUserDetailsService(IUserDetailsService userDetailsService) {
		this.userDetailsService = userDetailsService;
	}

	/** {@inheritDoc} */
	@Override
	public void authenticate(IAuthenticatedBroadcastMessage<?, ?, ?, ?> message) {
		
		if(null == securityFacade) {
			throw new QuartetRuntimeException("The security facade should be set in the distributed messenger");
		}
		
		if(null == this.userDetailsService) {
			throw new QuartetRuntimeException("The user details service should be set/injected in the distributed security manager");
		}
		final String senderName = message.getUserName();
		
		if(null == senderName) {
			//Application's user name getter is null? Please use the setter to set a proper user name.
			throw new QuartetRuntimeException("User should be set in the message " + message);
		} else {
			//User exists and has been authenticated, replace only the authentication object to have the same authentication on the query and data instances.
			//get the user via the UserDetailsService again so that user authorities are refreshed 
			ISecurityDetails localDetails = this.retrieveLocalSecurityDetails(senderName);
			if(localDetails == null) {
				throw new QuartetSecurityException("The user details for user " + senderName + " are not present");
			}
			else {
				this.setCurrentSecurityDetails(localDetails);
			}
		}
	}

	/**
	 * To be able to get the local instance of the security details.
	 * Allows to use the security details this way on different architectures.
	 * 
	 * @param userName the name of the user
	 * @return the local security details of the user, or null if they are not present
	 */
	protected abstract ISecurityDetails retrieveLocalSecurityDetails(String userName);

	/**
	 * @param securityDetailsToSet the security details to set as current ones
	 */
	protected void setCurrentSecurityDetails(ISecurityDetails securityDetailsToSet) {
		this.securityFacade.setSecurityDetails(securityDetailsToSet);
	}

	/**
	 * Clears the security thread local containing the security details.
	 */
	@Override
	public void clearSecurity() {
		if (null != this.securityFacade) {
			this.securityFacade.clearSecurityDetails();
		}
	}
}
