// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context;

/** The user on whose behalf queries run. */
public interface IUserAuthentication extends IContextValue {

	String getName();

	@Override
	IUserAuthentication clone();
}
