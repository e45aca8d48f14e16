// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.types;

/** The values registered under one plugin interface, by key. */
@FunctionalInterface
public interface IExtendedPlugin<T> {

	IFactoryValue<T> valueOf(String key);

	/** @return the value whose key is made of these parts, joined by commas (a one-part key is that part) */
	default IFactoryValue<T> valueOf(Object[] keyParts) {
		final StringBuilder key = new StringBuilder();
		for (Object part : keyParts) {
			key.append(key.length() == 0 ? "" : ",").append(part);
		}
		return valueOf(key.toString());
	}
}
