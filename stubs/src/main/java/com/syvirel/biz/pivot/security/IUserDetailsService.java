// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.security;

import com.syvirel.fwk.security.ISecurityDetails;

/** Finds the details of a user. */
public interface IUserDetailsService {

	ISecurityDetails loadByUserName(String userName);
}
