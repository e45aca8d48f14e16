// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IUserAuthentication;

/** The user on whose behalf the queries of a context run. */
public class UserAuthentication implements IUserAuthentication {

	private static final long serialVersionUID = 1L;

	protected final String name;

	public UserAuthentication(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Class<IUserAuthentication> getContextInterface() {
		return IUserAuthentication.class;
	}

	@Override
	public UserAuthentication clone() {
		return new UserAuthentication(name);
	}

	@Override
	public String toString() {
		return "UserAuthentication[" + name + "]";
	}
}
