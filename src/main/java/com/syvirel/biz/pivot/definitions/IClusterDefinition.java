package com.syvirel.biz.pivot.definitions;

import java.io.Serializable;

/**
 * The definition of the cluster that a distributed cube joins.
 */
public interface IClusterDefinition extends Serializable {

	/**
	 * @return The id of the cluster
	 */
	String getId();

	/**
	 * @return The definition of the messenger that connects the cube to the cluster
	 */
	IMessengerDefinition getMessengerDefinition();

}
