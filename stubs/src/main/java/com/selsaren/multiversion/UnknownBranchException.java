// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.multiversion;

import com.syvirel.fwk.QuartetException;

public class UnknownBranchException extends QuartetException {

	private static final long serialVersionUID = 1L;

	public UnknownBranchException(String branch) {
		super("Unknown branch: " + branch);
	}
}
