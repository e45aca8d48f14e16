// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.QueryException;

import java.util.List;

/** A drillthrough whose listeners are told of each change of its rows. */
public interface IDrillthroughContinuousQuery {

	long getId();

	/** @return the rows of the drillthrough on the latest version of the cube */
	List<IDrillthroughRow> currentView() throws QueryException;

	/** @return the listeners told of the updates of the view, to which one may add */
	List<IContinuousQueryListener<List<IDrillthroughRow>, IDrillthroughUpdate>> getListeners();
}
