package com.selsaren.messenger;

/**
 * Interface that represent an injectable instance of a service holding the current instance information.
 *
 */
public interface ICurrentInstanceAware {
	
	/** 
	 * @return the currently used instance name (formatted as "type-id", ex: data-0)
	 */
	String getCurrentAddress();
	
	/** 
	 * Define the current address (formatted as "type-id", ex: data-0), overriding the one inside the configuration
	 */
	void setCurrentAddress(final String address);

}
