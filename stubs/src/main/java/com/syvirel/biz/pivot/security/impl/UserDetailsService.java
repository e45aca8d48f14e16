// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.security.impl;

import com.syvirel.biz.pivot.security.IUserDetailsService;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.impl.SecurityDetails;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The users this node knows. */
public class UserDetailsService implements IUserDetailsService {

	protected final Set<String> users = ConcurrentHashMap.newKeySet();

	public UserDetailsService(String... users) {
		this.users.addAll(Set.of(users));
	}

	@Override
	public ISecurityDetails loadByUserName(String userName) {
		return users.contains(userName) ? new SecurityDetails(userName) : null;
	}
}
