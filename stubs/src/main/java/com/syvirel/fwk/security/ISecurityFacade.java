// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.security;

/** Sets the user on whose behalf the current thread works. */
public interface ISecurityFacade {

	void setSecurityDetails(ISecurityDetails details);

	void clearSecurityDetails();
}
