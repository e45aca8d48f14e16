// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Executes the drillthroughs of a cube version: it returns the facts under locations. */
public interface IDrillthroughExecutor {

	/** @return the plugin key of the executor */
	String getType();

	/** @return the headers of the rows of a drillthrough on these locations and measures */
	List<IDrillthroughHeader> executeHeaders(Collection<ILocation> locations, Collection<String> measures, boolean isDrillthroughContinuousQuery);

	/** @return the rows of the facts under the query's locations, one value per visible header */
	List<Object[]> execute(IDrillthroughQuery drillthroughQuery);

	/** @return the rows of the facts under the query's locations, one value per header, in the headers' order */
	List<Object[]> execute(List<IDrillthroughHeader> headers, IDrillthroughQuery drillthroughQuery);

	/** @return the fact records that contribute to at least one of the locations, one value per header */
	default List<Object[]> execute(Collection<? extends ILocation> locations) {
		return execute(new DrillthroughQuery(new ArrayList<>(locations), null));
	}
}
