// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

import com.syvirel.fwk.QuartetException;

public class MergeException extends QuartetException {

	private static final long serialVersionUID = 1L;

	public MergeException(String message) {
		super(message);
	}

	public MergeException(String message, Throwable cause) {
		super(message, cause);
	}
}
