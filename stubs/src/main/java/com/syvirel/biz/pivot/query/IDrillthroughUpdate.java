// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;

import java.util.List;

/** An update of the view of a continuous drillthrough. */
public interface IDrillthroughUpdate {

	long getEpochId();

	/** @return the rows added to the view (the whole view if {@link #isFullRefresh()}) */
	List<IDrillthroughRow> getAddedRows();

	/** @return the rows removed from the view */
	List<IDrillthroughRow> getRemovedRows();

	/** @return true if the update replaces the whole view */
	boolean isFullRefresh();
}
