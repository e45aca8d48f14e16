package com.selsaren.messenger;

import com.selsaren.multiversion.IEpoch;

/**
 * The data distribution manager is in charge of :
 * - Listening to registering/registered data nodes and managing the discovery (whether sending the full description or replying to query coordinators)
 * - Apply the commit messages sent by query coordinators
 *
 */
public interface IInstanceDistributionManager extends IDistributedAgent {
	
	String DATA_PLUGIN_KEY = "DATA_DISTRIBUTION_MANAGER";
	
	/**
	 * Acknowledge the commit message. If the number of ACK is greater than the number of sent messages, then an error is generated and the data node is shut down.
	 * In order to ensure the continuity of the distribution.
	 *
	 * @param sender name of the query node
	 * @param epoch the epoch identification of the acknowledged version
	 * @param messageId id of the message that has been received
	 */
	void acknowledgeCommitMessage(String sender, IEpoch epoch, long messageId);

}
