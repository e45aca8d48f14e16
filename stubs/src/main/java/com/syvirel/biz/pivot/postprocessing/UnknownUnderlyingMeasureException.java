// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.postprocessing;

/** A post-processor needs a measure that the cube does not have. */
public class UnknownUnderlyingMeasureException extends PostProcessorInitializationException {

	private static final long serialVersionUID = 1L;

	protected final String missingMeasureName;

	public UnknownUnderlyingMeasureException(String postProcessedMeasure, String missingMeasureName) {
		super("The underlying measure " + missingMeasureName + " of " + postProcessedMeasure + " is unknown");
		this.missingMeasureName = missingMeasureName;
	}

	public String getMissingMeasureName() {
		return missingMeasureName;
	}
}
