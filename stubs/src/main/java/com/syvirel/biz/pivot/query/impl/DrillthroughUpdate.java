// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQuery;

import java.util.Collections;
import java.util.List;

/** An update of the view of a continuous drillthrough at an epoch. */
public class DrillthroughUpdate implements IDrillthroughUpdate {

	protected final long epochId;

	protected final IDrillthroughContinuousQuery query;

	protected final List<IDrillthroughRow> removedRows;

	protected final List<IDrillthroughRow> addedRows;

	protected final List<IDrillthroughRow> updatedRows;

	/** The rows before their update, in the order of {@link #updatedRows} */
	protected final List<IDrillthroughRow> oldUpdatedRows;

	protected final boolean fullRefresh;

	/** Null lists are empty. */
	public DrillthroughUpdate(long epochId, IDrillthroughContinuousQuery query, List<IDrillthroughRow> removedRows, List<IDrillthroughRow> addedRows,
			List<IDrillthroughRow> updatedRows, List<IDrillthroughRow> oldUpdatedRows, boolean fullRefresh) {
		this.epochId = epochId;
		this.query = query;
		this.removedRows = removedRows == null ? Collections.emptyList() : removedRows;
		this.addedRows = addedRows == null ? Collections.emptyList() : addedRows;
		this.updatedRows = updatedRows == null ? Collections.emptyList() : updatedRows;
		this.oldUpdatedRows = oldUpdatedRows == null ? Collections.emptyList() : oldUpdatedRows;
		this.fullRefresh = fullRefresh;
	}

	@Override
	public long getEpochId() {
		return epochId;
	}

	@Override
	public List<IDrillthroughRow> getAddedRows() {
		return addedRows;
	}

	@Override
	public List<IDrillthroughRow> getRemovedRows() {
		return removedRows;
	}

	@Override
	public boolean isFullRefresh() {
		return fullRefresh;
	}

	@Override
	public String toString() {
		return "DrillthroughUpdate[epoch=" + epochId + ", query=" + query + ", added=" + addedRows.size() + ", removed=" + removedRows.size()
				+ ", updated=" + updatedRows.size() + (fullRefresh ? ", full refresh" : "") + "]";
	}
}
