// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.security.impl;

import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

/** Holds the user on whose behalf each thread works. */
public class SecurityFacade implements ISecurityFacade {

	protected final ThreadLocal<ISecurityDetails> current = new ThreadLocal<>();

	@Override
	public void setSecurityDetails(ISecurityDetails details) {
		current.set(details);
	}

	@Override
	public void clearSecurityDetails() {
		current.remove();
	}

	/** @return the user of the current thread, null if none */
	public ISecurityDetails getSecurityDetails() {
		return current.get();
	}
}
