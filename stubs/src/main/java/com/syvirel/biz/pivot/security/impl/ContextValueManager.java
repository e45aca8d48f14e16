// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.security.impl;

import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextSnapshot;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.fwk.security.ISecurityFacade;

import java.util.HashMap;

/** Manages the context values of the users: none are set per user here, the cubes' own context applies. */
public class ContextValueManager implements IContextValueManager {

	protected final ISecurityFacade securityFacade;

	public ContextValueManager(ISecurityFacade securityFacade) {
		this.securityFacade = securityFacade;
	}

	@Override
	public ISecurityFacade getSecurityFacade() {
		return securityFacade;
	}

	@Override
	public IContextSnapshot getContextValues(String pivotId) {
		return new ContextSnapshot(new HashMap<>());
	}
}
