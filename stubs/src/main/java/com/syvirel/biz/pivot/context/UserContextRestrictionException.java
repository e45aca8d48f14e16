// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context;

import com.syvirel.fwk.QuartetRuntimeException;

/** Thrown when a user may not read or change a context value. */
public class UserContextRestrictionException extends QuartetRuntimeException {

	private static final long serialVersionUID = 1L;

	public UserContextRestrictionException(String message) {
		super(message);
	}
}
