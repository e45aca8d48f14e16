// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.security;

import com.syvirel.fwk.QuartetRuntimeException;

public class QuartetSecurityException extends QuartetRuntimeException {

	private static final long serialVersionUID = 1L;

	public QuartetSecurityException(String message) {
		super(message);
	}
}
