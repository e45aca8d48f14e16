package com.selsaren.messenger;

import com.syvirel.fwk.IAgent;

import java.util.Set;

/**
 * Base interface for all distributed component that require to be notified of the UpDown node changes.
 *
 */
public interface IDistributedAgent extends IAgent {
	
	void onMembersChanged(IClusterView view, Set<IAddress> joiners, Set<IAddress> leavers, String message);
	
}
