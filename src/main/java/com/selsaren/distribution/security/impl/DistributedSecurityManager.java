/*
 * Looks up a message sender's security details through the injected user details service, so the
 * inherited authenticate can install them as the current ones.
 */
package com.selsaren.distribution.security.impl;

import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

public class DistributedSecurityManager extends ADistributedSecurityManager {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor used by @see {@link com.syvirel.fwk.types.visitor.IPluginEngine IPluginEngine}
	 */
	public DistributedSecurityManager(ISecurityFacade securityFacade) {
		super(securityFacade);
	}
	
	@Override
	public String getType() {
		return DEFAULT_PLUGIN_KEY;
	}

	@Override
	protected ISecurityDetails retrieveLocalSecurityDetails(final String userName) {
		// authenticate checks userDetailsService for null before calling this, and a null result
		// here makes it throw a security exception.
		return this.userDetailsService.loadByUserName(userName);
	}
	
}
