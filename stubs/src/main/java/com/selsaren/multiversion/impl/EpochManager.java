// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpoch;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/** Creates epochs with increasing ids and keeps those of each branch that its policy keeps. */
public class EpochManager implements IAdvancedEpochManager {

	protected final KeepLastEpochPolicy policy;
	protected final Map<String, Deque<IEpoch>> epochs = new HashMap<>();
	protected long lastId = Epoch.INITIAL_EPOCH.getId();

	public EpochManager(KeepLastEpochPolicy policy) {
		this.policy = policy;
	}

	@Override
	public synchronized IEpoch createNewEpoch(String branch, boolean shadow, long timestamp) {
		final IEpoch epoch = new Epoch(++lastId, branch, shadow, timestamp);
		final Deque<IEpoch> branchEpochs = epochs.computeIfAbsent(branch, b -> new ArrayDeque<>());
		branchEpochs.addLast(epoch);
		policy.discard(branchEpochs);
		return epoch;
	}
}
