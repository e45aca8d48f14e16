// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughRow;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.QueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** A drillthrough on a cube whose view is recomputed on the head of the cube, with the listeners of its updates. */
public class DrillthroughContinuousQuery implements IDrillthroughContinuousQuery {

	private static final AtomicLong NEXT_ID = new AtomicLong();

	protected final long id = NEXT_ID.incrementAndGet();

	protected final IMultiVersionActivePivot pivot;

	protected final IDrillthroughQuery query;

	protected final List<IContinuousQueryListener<List<IDrillthroughRow>, IDrillthroughUpdate>> listeners = new CopyOnWriteArrayList<>();

	public DrillthroughContinuousQuery(IMultiVersionActivePivot pivot, IDrillthroughQuery query) {
		this.pivot = pivot;
		this.query = query;
	}

	@Override
	public long getId() {
		return id;
	}

	public void addListener(IContinuousQueryListener<List<IDrillthroughRow>, IDrillthroughUpdate> listener) {
		listeners.add(listener);
	}

	@Override
	public List<IContinuousQueryListener<List<IDrillthroughRow>, IDrillthroughUpdate>> getListeners() {
		return listeners;
	}

	/** @return the rows of the query on the head of the cube, by the drillthrough executor of its session: its headers, then its rows */
	@Override
	public List<IDrillthroughRow> currentView() throws QueryException {
		final IActivePivotSession session = pivot.getSession();
		if (session == null) {
			throw new QueryException("The cube " + pivot.getId() + " has no version to run " + this + " on");
		}
		try {
			final IDrillthroughExecutor executor = session.getDrillthroughExecutor();
			final List<IDrillthroughHeader> headers = executor.executeHeaders(query.getLocations(), query.getMeasures(), true);
			final List<IDrillthroughRow> rows = new ArrayList<>();
			for (Object[] values : executor.execute(headers, query)) {
				rows.add(new DrillthroughRow(values));
			}
			return rows;
		} catch (RuntimeException e) {
			throw new QueryException("The drillthrough " + this + " failed on " + pivot.getId(), e);
		}
	}

	@Override
	public String toString() {
		return "DrillthroughContinuousQuery[" + id + ", " + query + "]";
	}
}
