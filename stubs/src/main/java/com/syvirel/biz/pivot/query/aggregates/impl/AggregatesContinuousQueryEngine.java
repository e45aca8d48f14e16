// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IResettingEvent;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.fwk.query.IContinuousQueryListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The continuous aggregates queries of a cube, a listener of its transactions: on each commit it computes the view of
 * every query again on the head of the cube and sends the listeners the cells that changed, appeared or disappeared, or
 * the whole view if the transaction changed the schema or asks for a reset.
 */
public class AggregatesContinuousQueryEngine implements IAggregatesContinuousQueryEngine, ITransactionListener<ITransactionInfo> {

	private static final Logger LOGGER = Logger.getLogger(AggregatesContinuousQueryEngine.class.getName());

	protected final MultiVersionActivePivot pivot;

	protected final Map<Long, AggregatesContinuousQuery> queries = new ConcurrentHashMap<>();

	public AggregatesContinuousQueryEngine(MultiVersionActivePivot pivot) {
		this.pivot = pivot;
	}

	/** @return the stream of the commits of the cube, named after it */
	@Override
	public Collection<String> getStreams() {
		return List.of(pivot.getId());
	}

	@Override
	public void register(AggregatesContinuousQuery query) {
		queries.put(query.getId(), query);
		try {
			update(query, pivot.getHead(), true);
		} catch (RuntimeException e) {
			queries.remove(query.getId());
			throw e;
		}
	}

	@Override
	public void unregister(AggregatesContinuousQuery query) {
		queries.remove(query.getId());
	}

	@Override
	public void transactionStarted(String transactionManagerId, long transactionId) {
	}

	@Override
	public void transactionRolledBack(String transactionManagerId, long transactionId) {
	}

	@Override
	public void transactionCommitted(String transactionManagerId, long transactionId, ITransactionInfo transactionInfo) {
		if (queries.isEmpty()) {
			return;
		}
		final boolean reset = shouldReset(transactionInfo);
		final ActivePivotVersion head = pivot.getHead();
		for (AggregatesContinuousQuery query : queries.values()) {
			try {
				update(query, head, reset);
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "The continuous query " + query + " failed on " + head, e);
			}
		}
	}

	/** @return true if the transaction changed the schema of the cube or asks the continuous queries to be reset */
	protected boolean shouldReset(ITransactionInfo info) {
		return info instanceof IResettingEvent && ((IResettingEvent) info).shouldReset()
				|| info instanceof IActivePivotTransactionInfo && ((IActivePivotTransactionInfo) info).hasSchemaChanged();
	}

	/** Computes the view of the query on the version and sends its listeners the whole view, or what changed since the last one if anything did. */
	protected void update(AggregatesContinuousQuery query, ActivePivotVersion version, boolean fullRefresh) {
		synchronized (query) {
			final Map<ILocation, Map<String, Object>> view = computeView(query, version);
			final Map<ILocation, Map<String, Object>> previous = query.view;
			final AggregatesUpdate update;
			if (fullRefresh || previous == null) {
				update = new AggregatesUpdate(version.getEpochId(), view, Set.of(), true);
			} else {
				final Map<ILocation, Map<String, Object>> changed = new LinkedHashMap<>();
				view.forEach((location, cell) -> {
					if (!Objects.equals(previous.get(location), cell)) {
						changed.put(location, cell);
					}
				});
				final Set<ILocation> removed = new HashSet<>(previous.keySet());
				removed.removeAll(view.keySet());
				if (changed.isEmpty() && removed.isEmpty()) {
					return;
				}
				update = new AggregatesUpdate(version.getEpochId(), changed, removed, false);
			}
			query.view = view;
			for (IContinuousQueryListener<Map<ILocation, Map<String, Object>>, AggregatesUpdate> listener : query.getListeners()) {
				try {
					listener.viewUpdated(update);
				} catch (RuntimeException e) {
					LOGGER.log(Level.WARNING, "A listener of " + query + " failed", e);
				}
			}
		}
	}

	/**
	 * @return the values of the measures of the query at each point of its location on the version, by point; empty if
	 *         the version has none of the measures or not one path per axis hierarchy of the location
	 */
	protected Map<ILocation, Map<String, Object>> computeView(AggregatesContinuousQuery query, ActivePivotVersion version) {
		final Map<ILocation, Map<String, Object>> view = new LinkedHashMap<>();
		final List<IMeasureMember> measures = new ArrayList<>();
		for (String name : query.getMeasureNames()) {
			final IMeasureMember measure = version.getMeasuresProvider().getMeasure(name);
			if (measure != null) {
				measures.add(measure);
			}
		}
		if (measures.isEmpty() || query.getLocation().arrayCopy().length != version.getHierarchies().size() - 1) {
			return view;
		}
		final IInternalAggregatesRetrievalResult result = version.createContinuousAggregatesRetriever(version.getMeasuresProvider(), null, null)
				.retrieveAggregates(query.getLocation(), measures);
		for (ILocation point : result.getLocations()) {
			final Map<String, Object> cell = new LinkedHashMap<>();
			for (IMeasureMember measure : measures) {
				final Object value = result.read(point, measure.getName());
				if (value != null) {
					cell.put(measure.getName(), value);
				}
			}
			if (!cell.isEmpty()) {
				view.put(new Location(point.arrayCopy()), cell);
			}
		}
		return view;
	}
}
