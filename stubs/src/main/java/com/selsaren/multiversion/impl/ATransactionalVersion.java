// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;

/** A version made by the commit of a transaction, at an epoch. */
public abstract class ATransactionalVersion {

	protected final IEpoch epoch;

	protected ATransactionalVersion(IEpoch epoch) {
		this.epoch = epoch;
	}

	public IEpoch getEpoch() {
		return epoch;
	}

	/** The passage from a version to the next one: the version that now takes over. */
	public static class Transition {

		protected final ATransactionalVersion to;

		public Transition(ATransactionalVersion to) {
			this.to = to;
		}
	}
}
