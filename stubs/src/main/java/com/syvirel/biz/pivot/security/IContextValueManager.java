// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.security;

import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.fwk.security.ISecurityFacade;

/** Manages the context values of the users. */
public interface IContextValueManager {

	ISecurityFacade getSecurityFacade();

	/** @return the context values of the current user on the cube */
	IContextSnapshot getContextValues(String pivotId);
}
