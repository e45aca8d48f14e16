/*
 * Pushes each registered drillthrough query's whole current view to its listeners as an update
 * tagged with an epoch. This happens once when a query is registered, using the head epoch, and
 * again after every committed transaction. On commit, one fork-join task is built per registered
 * query and run in parallel when already inside a pool, otherwise one after another. Start and
 * rollback events are ignored.
 */
package com.selsaren.query.impl;

import com.selsaren.logging.MessagesDistribution;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.ADrillthroughContinuousQueryEngine;
import com.syvirel.biz.pivot.query.impl.DrillthroughUpdate;
import com.syvirel.biz.pivot.transaction.ITransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.QueryException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributedDrillthroughContinuousQueryEngine  extends ADrillthroughContinuousQueryEngine implements ITransactionListener<ITransactionInfo>  {

	private final static transient Logger DIST_LOGGER = MessagesDistribution.getLogger(DistributedDrillthroughContinuousQueryEngine.class);

	/** The ActivePivot instance */
	protected MultiVersionActivePivot pivot;

	/**
	 * Constructor
	 *
	 * @param mvPivot the ActivePivot instance
	 */
	public DistributedDrillthroughContinuousQueryEngine(MultiVersionActivePivot mvPivot) {
		pivot = mvPivot;
	}


	@Override
	public void register(IDrillthroughContinuousQuery query) {
		super.register(query);

		// Compute immediately for the current head
		try {
			// If the first push fails, the query is unregistered before the exception is rethrown,
			// so no registered query is left without an initial view.
			computeInitialView(query, pivot.getHead().getEpochId());
		}catch(Exception e) {
			unregister(query);
			throw e;
		}
	}

	@Override
	public void transactionStarted(String transactionManagerId, long transactionId) {
		// ignore
	}

	@Override
	public void transactionRolledBack(String transactionManagerId, long transactionId) {
		// ignore
	}

	@Override
	public void transactionCommitted(String transactionManagerId, long transactionId, final ITransactionInfo transactionInfo) {

		// The committed transaction's id becomes the epoch carried by every update sent for this
		// commit.
		final long epoch = transactionInfo.getId();

		// The list is created only when at least one query is registered, so a commit with no
		// queries allocates nothing and skips execution.
		List<ForkJoinTask<?>> tasks = null;
		for (final IDrillthroughContinuousQuery query : drillthroughQueries.values()) {
			if (tasks == null) {
				tasks = new ArrayList<>();
			}
			tasks.add(new RecursiveAction() {
				private static final long serialVersionUID = 1L;
				@Override
				protected void compute() {
					try {
						computeInitialView(query, epoch);
					} catch (Throwable t) {
						DIST_LOGGER.log(Level.WARNING, "An exception was encountered while computing the query " + query, t);
					}
				}
			});
		}

		if (tasks != null && !tasks.isEmpty()) {
			// Outside a pool, invoke runs each task in the calling thread, so queries are
			// refreshed sequentially.
			if (ForkJoinTask.inForkJoinPool()) {
				ForkJoinTask.invokeAll(tasks);
			} else {
				for (ForkJoinTask<?> task: tasks) {
					task.invoke();
				}
			}
		}
	}

	protected void computeInitialView(final IDrillthroughContinuousQuery query, final long epoch) {
		try {
			List<IDrillthroughRow> currentView = (List) query.currentView();
			List<? extends IContinuousQueryListener<List<IDrillthroughRow>, IDrillthroughUpdate>> notify = query.getListeners();
			for (IContinuousQueryListener<List<IDrillthroughRow>, IDrillthroughUpdate> listener : notify) {
				// Every listener gets its own update object, but all of them hold the same view
				// list.
				listener.viewUpdated(new DrillthroughUpdate(epoch, query, null, currentView, null, null, true));
			}
		}catch(QueryException ex) {
			// The checked query exception is wrapped so callers need not declare it, and register
			// can rethrow it unchanged.
			throw new QuartetRuntimeException(ex);
		}
	}
}
