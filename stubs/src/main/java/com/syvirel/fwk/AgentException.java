// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk;

import com.syvirel.fwk.util.MessageUtil;

public class AgentException extends QuartetException {

	private static final long serialVersionUID = 1L;

	public AgentException(String message) {
		super(message);
	}

	public AgentException(Throwable cause) {
		super(String.valueOf(cause), cause);
	}

	/** Message built from a bundle key and its arguments. */
	public AgentException(Throwable cause, String bundle, String key, Object[] args) {
		super(MessageUtil.formMessage(bundle, key, args), cause);
	}
}
