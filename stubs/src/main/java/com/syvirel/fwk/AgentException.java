// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk;

public class AgentException extends QuartetException {

	private static final long serialVersionUID = 1L;

	public AgentException(String message) {
		super(message);
	}

	public AgentException(Throwable cause) {
		super(String.valueOf(cause), cause);
	}
}
