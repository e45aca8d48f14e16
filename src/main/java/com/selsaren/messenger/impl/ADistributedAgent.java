package com.selsaren.messenger.impl;

import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.IClusterView;
import com.selsaren.messenger.IDistributedAgent;
import com.syvirel.fwk.impl.AAtomicAgent;

import java.util.Set;

/**
 * Abstract base implementation of IDistributedAgent.
 * It just add empty implementations to the UpDown listener,
 * so that manager which do not require listening to the UpDown framework
 * do not have to override those methods (if this class is used)..
 *
 */
public abstract class ADistributedAgent extends AAtomicAgent implements IDistributedAgent {

	/** Generated serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public void onMembersChanged(IClusterView view, Set<IAddress> joiners, Set<IAddress> leavers, String message) {
	}
}
