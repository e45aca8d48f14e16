// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.distribution.ILocationTranslator;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.io.Serializable;

/** The form in which an aggregates retrieval result travels between cubes. */
public interface IAggregatesRetrievalResultTransporter extends Serializable {

	/** @return the scope of the transported result, as the sending cube knows it */
	ILocation getScope();

	/**
	 * Rebuilds the result on the receiving cube.
	 *
	 * @param applicationId the application of the sending cube
	 * @param scope the scope of the rebuilt result
	 * @param measuresProvider the measures of the receiving cube
	 * @param useApplicationMeasureNames whether the receiving cube names the measures after their application
	 * @param locationTranslator translates the sending cube's points into the receiving cube's, null if they are the same
	 */
	IInternalAggregatesRetrievalResult createResult(String applicationId, IScopeLocation scope, IMeasuresProvider measuresProvider,
			boolean useApplicationMeasureNames, ILocationTranslator locationTranslator);
}
