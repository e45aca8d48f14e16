// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk;

import com.syvirel.fwk.util.MessageUtil;

public class QuartetRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public QuartetRuntimeException() {
		super();
	}

	public QuartetRuntimeException(String message) {
		super(message);
	}

	public QuartetRuntimeException(Throwable cause) {
		super(cause);
	}

	public QuartetRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Message built from a bundle key and its arguments. */
	public QuartetRuntimeException(String bundle, String key, Object[] args) {
		super(MessageUtil.formMessage(bundle, key, args));
	}
}
