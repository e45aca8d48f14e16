// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.concurrent.cancellable.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A cancellable completer that waits for its children and cancels them when it is cancelled. */
public abstract class CancellableCountedCompleterWithChildren<T> extends CancellableCountedCompleter<T> {

	private static final long serialVersionUID = 1L;

	/** The children this task waits for */
	protected final List<CancellableCountedCompleter<?>> children = new CopyOnWriteArrayList<>();

	protected CancellableCountedCompleterWithChildren(CancellableCountedCompleter<?> parent) {
		super(parent);
	}

	/** Makes this task wait for one more child: the child must call {@link #tryComplete()} on it once done. */
	public void addChild(CancellableCountedCompleter<?> child) {
		addToPendingCount(1);
		children.add(child);
	}

	/** Stops waiting for a child. */
	public void removeChild(CancellableCountedCompleter<?> child) {
		if (children.remove(child)) {
			tryComplete();
		}
	}

	/** Makes a parent wait for one more child, and remembers the child if the parent keeps its children. */
	public static void addChild(CancellableCountedCompleter<?> parent, CancellableCountedCompleter<?> child) {
		if (parent instanceof CancellableCountedCompleterWithChildren) {
			((CancellableCountedCompleterWithChildren<?>) parent).addChild(child);
		} else {
			parent.addToPendingCount(1);
		}
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		final boolean cancelled = super.cancel(mayInterruptIfRunning);
		for (CancellableCountedCompleter<?> child : children) {
			child.cancel(mayInterruptIfRunning);
		}
		return cancelled;
	}
}
