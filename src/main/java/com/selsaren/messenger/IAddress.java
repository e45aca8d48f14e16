package com.selsaren.messenger;

import java.io.Externalizable;

/**
 * Interface for classes that represent an address.
 * These classes need to be externalizable to be passed through messages.
 *
 */
public interface IAddress extends Externalizable {
	
	/**
	 * Different type of node that are present in an UpDown cluster.
	 */
	public enum NodeType  {
		QUERY,
		DATA
	}
	
	/**
	 * @return the node type of the current instance
	 */
	NodeType getNodeType();
	
	/**
	 * Get the host/address of the current node instance.
	 * This method should not be used to compare addresses
	 * @return the address as String 
	 */
	String getAddress();	
}
