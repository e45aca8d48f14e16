// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

import com.syvirel.fwk.QuartetException;

/** Thrown when a member cannot be contributed to a hierarchy. */
public class ContributionException extends QuartetException {

	private static final long serialVersionUID = 1L;

	public ContributionException(String message) {
		super(message);
	}
}
