// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;

import java.util.Deque;

/** Keeps only the last epoch of each branch. */
public class KeepLastEpochPolicy {

	/** Discards from the epochs of a branch, oldest first, those the policy does not keep. */
	public void discard(Deque<IEpoch> epochs) {
		while (epochs.size() > 1) {
			epochs.removeFirst();
		}
	}
}
