// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.logging;

import java.util.logging.Logger;

/** Gives the loggers of the engine. */
public final class MessagesCore {

	private MessagesCore() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz.getName());
	}
}
