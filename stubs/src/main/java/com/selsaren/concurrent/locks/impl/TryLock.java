// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.concurrent.locks.impl;

import java.util.concurrent.atomic.AtomicBoolean;

/** A non-reentrant lock that is only ever tried, never waited for. */
public class TryLock {

	protected final AtomicBoolean locked = new AtomicBoolean();

	/** @return true if the lock was free and is now held */
	public boolean tryLock() {
		return locked.compareAndSet(false, true);
	}

	public void unlock() {
		if (!locked.compareAndSet(true, false)) {
			throw new IllegalMonitorStateException("The lock is not held");
		}
	}
}
