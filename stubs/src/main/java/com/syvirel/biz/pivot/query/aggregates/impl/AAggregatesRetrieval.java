// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A retrieval task of a query: it is a child of its parent (which waits for it) and completes once its own children
 * are done; its raw result is the retrieved aggregates.
 */
public abstract class AAggregatesRetrieval extends CancellableCountedCompleterWithChildren<IInternalAggregatesRetrievalResult>
		implements IAggregatesRetrieval {

	private static final long serialVersionUID = 1L;

	protected final ExecutionPlan plan;

	protected final IScopeLocation location;

	/** The partition this retrieval computes */
	protected final int partition;

	/** When the computation started, in nanoseconds */
	protected long startTime;

	protected volatile IInternalAggregatesRetrievalResult result;

	protected final ReentrantLock fence = new ReentrantLock();

	protected AAggregatesRetrieval(CancellableCountedCompleter<?> parent, ExecutionPlan plan, IScopeLocation location, int partition) {
		super(parent);
		this.plan = plan;
		this.location = location;
		this.partition = partition;
		if (parent != null) {
			CancellableCountedCompleterWithChildren.addChild(parent, this);
		}
	}

	@Override
	public IScopeLocation getLocation() {
		return location;
	}

	@Override
	public IInternalAggregatesRetrievalResult getRawResult() {
		return result;
	}

	@Override
	protected void setRawResult(IInternalAggregatesRetrievalResult result) {
		this.result = result;
	}

	/** @return the result of this retrieval once completed */
	public IInternalAggregatesRetrievalResult getFullResult() {
		return result;
	}

	@Override
	public CancellableCountedCompleter<?> getRootParent() {
		return (CancellableCountedCompleter<?>) getRoot();
	}

	@Override
	public Set<IAggregatesRetrieval> getContributingChildren() {
		final Set<IAggregatesRetrieval> contributing = new HashSet<>();
		for (CancellableCountedCompleter<?> child : children) {
			if (child instanceof IAggregatesRetrieval) {
				contributing.add((IAggregatesRetrieval) child);
				contributing.addAll(((IAggregatesRetrieval) child).getContributingChildren());
			}
		}
		return contributing;
	}

	/** @return the child retrievals of this retrieval */
	public Collection<AAggregatesRetrieval> getSubtaskRetrievals() {
		final Collection<AAggregatesRetrieval> subtasks = new ArrayList<>();
		for (CancellableCountedCompleter<?> child : children) {
			if (child instanceof AAggregatesRetrieval) {
				subtasks.add((AAggregatesRetrieval) child);
			}
		}
		return subtasks;
	}

	/** @return true if the result may serve another retrieval whose scope it covers */
	public boolean isRangeShareable() {
		return false;
	}

	/** Removes this retrieval from the children of its parent. */
	protected void removeFromSubtasks() {
		if (getCompleter() instanceof CancellableCountedCompleterWithChildren) {
			((CancellableCountedCompleterWithChildren<?>) getCompleter()).removeChild(this);
		}
	}

	/** Locks the result of this retrieval: returns the token to give {@link #releaseFence(Object)}. */
	protected Object acquireFence() {
		fence.lock();
		return fence;
	}

	protected void releaseFence(Object token) {
		((ReentrantLock) token).unlock();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[location=" + location + ", measures=" + getMeasures() + ", partition=" + partition + "]";
	}
}
