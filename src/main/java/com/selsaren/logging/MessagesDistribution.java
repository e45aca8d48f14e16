package com.selsaren.logging;

import java.util.logging.Logger;

/**
 * Gives the loggers of the distribution module.
 */
public class MessagesDistribution {

	/**
	 * @param clazz The class that logs
	 * @return the logger named after that class
	 */
	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz.getName());
	}

}
