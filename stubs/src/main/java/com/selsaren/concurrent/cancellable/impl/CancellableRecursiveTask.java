// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.concurrent.cancellable.impl;

import java.util.concurrent.RecursiveTask;

/** A recursive task that can be cancelled. */
public abstract class CancellableRecursiveTask<T> extends RecursiveTask<T> {

	private static final long serialVersionUID = 1L;
}
