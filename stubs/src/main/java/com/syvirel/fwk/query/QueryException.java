// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.query;

import com.syvirel.fwk.QuartetException;

/** A query failed. */
public class QueryException extends QuartetException {

	private static final long serialVersionUID = 1L;

	public QueryException(String message) {
		super(message);
	}

	public QueryException(String message, Throwable cause) {
		super(message, cause);
	}
}
