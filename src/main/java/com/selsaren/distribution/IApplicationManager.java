package com.selsaren.distribution;

import com.selsaren.messenger.message.IInitialDiscoveryMessage;

/**
 * Manages the list of available applications to query.
 */
public interface IApplicationManager {

	/**
	 * @return true if the application manager is ready
	 */
	public boolean isReady();

	/***
	 * Returns true iff the discovery message for the specified application ID was processed (commit event is performed)
	 * @param applicationId - Application ID
	 * @return true iff the discovery message for the specified application was processed
	 */
	public boolean isDiscoveryApplied(String applicationId);

	/**
	 * Add a new application
	 *
	 * @param message an initial discovery message
	 */
	public void addNewApplication(IInitialDiscoveryMessage message);

	/**
	 * Checks if the application is already known
	 *
	 * @param message an initial discovery message containing the highest know version for each hierarchy, for each application
	 * @return true if all the application from this cube and their given version are the same as the registered applications,
	 * false otherwise
	 */
	public boolean checkApplication(IInitialDiscoveryMessage message);

	void stop();
}
