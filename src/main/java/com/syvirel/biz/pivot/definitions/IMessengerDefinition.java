package com.syvirel.biz.pivot.definitions;

import java.io.Serializable;
import java.util.Properties;

/**
 * The definition of the messenger of a distributed cube.
 */
public interface IMessengerDefinition extends Serializable {

	/**
	 * @return The plugin key of the messenger
	 */
	String getPluginKey();

	/**
	 * @return The properties of the messenger
	 */
	Properties getProperties();

}
