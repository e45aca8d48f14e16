// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.security.impl;

import com.syvirel.fwk.security.ISecurityDetails;

/** An authenticated user. */
public class SecurityDetails implements ISecurityDetails {

	protected final String userName;

	public SecurityDetails(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public String toString() {
		return "SecurityDetails[" + userName + "]";
	}
}
