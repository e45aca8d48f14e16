// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.postprocessing;

import com.syvirel.fwk.QuartetRuntimeException;

/** A post-processor needs a measure that the cube does not have, found while it runs. */
public class UnknownUnderlyingMeasureRuntimeException extends QuartetRuntimeException {

	private static final long serialVersionUID = 1L;

	protected final String missingMeasureName;

	public UnknownUnderlyingMeasureRuntimeException(String postProcessedMeasure, String missingMeasureName) {
		super("The underlying measure " + missingMeasureName + " of " + postProcessedMeasure + " is unknown");
		this.missingMeasureName = missingMeasureName;
	}

	public String getMissingMeasureName() {
		return missingMeasureName;
	}
}
