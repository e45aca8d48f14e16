// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.concurrent.impl;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** A completed future that holds its value. */
public class FutureValue<T> implements Future<T> {

	protected final T value;

	public FutureValue(T value) {
		this.value = value;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return true;
	}

	@Override
	public T get() {
		return value;
	}

	@Override
	public T get(long timeout, TimeUnit unit) {
		return value;
	}
}
