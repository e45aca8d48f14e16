// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;

import java.util.Map;
import java.util.Set;

/**
 * An update of the view of a continuous aggregates query at an epoch: the cells whose values changed or appeared,
 * with all their values, and the cells that disappeared. A full refresh carries the whole view as changed cells.
 */
public class AggregatesUpdate {

	protected final long epochId;

	protected final Map<ILocation, Map<String, Object>> changedCells;

	protected final Set<ILocation> removedCells;

	protected final boolean fullRefresh;

	public AggregatesUpdate(long epochId, Map<ILocation, Map<String, Object>> changedCells, Set<ILocation> removedCells, boolean fullRefresh) {
		this.epochId = epochId;
		this.changedCells = changedCells;
		this.removedCells = removedCells;
		this.fullRefresh = fullRefresh;
	}

	public long getEpochId() {
		return epochId;
	}

	/** @return the values of the measures of the cells that changed or appeared, the whole view on a full refresh */
	public Map<ILocation, Map<String, Object>> getChangedCells() {
		return changedCells;
	}

	/** @return the cells that no longer have a value, empty on a full refresh */
	public Set<ILocation> getRemovedCells() {
		return removedCells;
	}

	/** @return true if {@link #getChangedCells()} replaces the whole view */
	public boolean isFullRefresh() {
		return fullRefresh;
	}

	@Override
	public String toString() {
		return "AggregatesUpdate[epoch " + epochId + (fullRefresh ? ", full refresh" : "") + ", changed " + changedCells + ", removed " + removedCells + "]";
	}
}
