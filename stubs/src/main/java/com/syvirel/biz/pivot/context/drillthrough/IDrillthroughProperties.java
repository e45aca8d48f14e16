// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.drillthrough;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.fwk.ordering.IComparator;

/** The context value that sets how drillthroughs run. */
public interface IDrillthroughProperties extends IContextValue {

	/** @return whether a drillthrough reads every fact under its locations whatever its measures, null if not set */
	Boolean getIgnoreQueriedMeasure();

	/** @return the order of the headers by column name, null for the order of their names */
	IComparator<String> getHeadersComparator();
}
