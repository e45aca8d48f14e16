// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The values of one plugin interface, by key, each one a factory. */
public class ExtendedPlugin<T> implements IExtendedPlugin<T>, Serializable {

	private static final long serialVersionUID = 1L;

	protected final Map<String, IFactoryValue<T>> values = new ConcurrentHashMap<>();

	/** Adds a value built from the arguments by the first public constructor of {@code impl} that accepts them. */
	public void add(String key, String description, Class<? extends T> impl) {
		add(key, description, args -> Registry.construct(impl, args));
	}

	/** Adds a value built by the factory; the engine's services are then injected into it (see {@link Registry#inject}). */
	public void add(String key, String description, IFactoryValue<T> factory) {
		values.put(key, args -> Registry.inject(factory.create(args)));
	}

	/** @return the factories of the values, by key */
	public Map<String, IFactoryValue<T>> getValues() {
		return Collections.unmodifiableMap(values);
	}

	/** @return the factory of the value of that key, null if none */
	@Override
	public IFactoryValue<T> valueOf(String key) {
		return values.get(key);
	}
}
