// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.fwk.query.IContinuousQueryListener;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** The values of some measures at the points of a location, whose listeners are told of the cells each commit changes. */
public class AggregatesContinuousQuery {

	private static final AtomicLong NEXT_ID = new AtomicLong();

	protected final long id = NEXT_ID.incrementAndGet();

	protected final ILocation location;

	protected final List<String> measureNames;

	protected final List<IContinuousQueryListener<Map<ILocation, Map<String, Object>>, AggregatesUpdate>> listeners = new CopyOnWriteArrayList<>();

	/** The view last sent to the listeners, null before the first one; kept by the engine. */
	protected Map<ILocation, Map<String, Object>> view;

	/** @param location one path per axis hierarchy of the cube, in the order of its hierarchies after the measures; a null coordinate selects every member of its level */
	public AggregatesContinuousQuery(ILocation location, Collection<String> measureNames) {
		this.location = location;
		this.measureNames = List.copyOf(measureNames);
	}

	public long getId() {
		return id;
	}

	public ILocation getLocation() {
		return location;
	}

	public List<String> getMeasureNames() {
		return measureNames;
	}

	public void addListener(IContinuousQueryListener<Map<ILocation, Map<String, Object>>, AggregatesUpdate> listener) {
		listeners.add(listener);
	}

	public void removeListener(IContinuousQueryListener<Map<ILocation, Map<String, Object>>, AggregatesUpdate> listener) {
		listeners.remove(listener);
	}

	public List<IContinuousQueryListener<Map<ILocation, Map<String, Object>>, AggregatesUpdate>> getListeners() {
		return listeners;
	}

	/** @return the view last sent to the listeners, null if none */
	public synchronized Map<ILocation, Map<String, Object>> getView() {
		return view;
	}

	@Override
	public String toString() {
		return "AggregatesContinuousQuery[" + id + ", " + location + ", " + measureNames + "]";
	}
}
