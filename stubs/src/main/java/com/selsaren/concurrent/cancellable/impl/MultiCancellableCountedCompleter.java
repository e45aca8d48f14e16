// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.concurrent.cancellable.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountedCompleter;

/**
 * A cancellable completer with several parents: besides its own completer, each parent added with
 * {@link #addParent(CancellableCountedCompleter)} is notified once this task is done.
 */
public abstract class MultiCancellableCountedCompleter<T> extends CancellableCountedCompleter<T> {

	private static final long serialVersionUID = 1L;

	/** The additional parents, which already count this task in their pending count */
	protected final List<CancellableCountedCompleter<?>> parents = new CopyOnWriteArrayList<>();

	protected MultiCancellableCountedCompleter(CancellableCountedCompleter<?> parent) {
		super(parent);
	}

	/** @param parent a parent that counts this task as pending (see {@link CancellableCountedCompleterWithChildren#addChild}) */
	public void addParent(CancellableCountedCompleter<?> parent) {
		parents.add(parent);
	}

	@Override
	public void onCompletion(CountedCompleter<?> caller) {
		super.onCompletion(caller);
		if (!isCompletedAbnormally()) {
			for (CancellableCountedCompleter<?> parent : parents) {
				parent.tryComplete();
			}
		}
	}

	@Override
	public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
		for (CancellableCountedCompleter<?> parent : parents) {
			parent.completeExceptionally(ex);
		}
		return true;
	}
}
