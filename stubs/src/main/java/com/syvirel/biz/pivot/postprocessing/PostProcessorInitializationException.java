// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.postprocessing;

import com.syvirel.fwk.QuartetException;

/** A post-processor could not be initialized. */
public class PostProcessorInitializationException extends QuartetException {

	private static final long serialVersionUID = 1L;

	public PostProcessorInitializationException(String message) {
		super(message);
	}

	public PostProcessorInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
