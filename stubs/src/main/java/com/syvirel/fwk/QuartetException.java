// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk;

public class QuartetException extends Exception {

	private static final long serialVersionUID = 1L;

	public QuartetException(String message) {
		super(message);
	}

	public QuartetException(String message, Throwable cause) {
		super(message, cause);
	}
}
