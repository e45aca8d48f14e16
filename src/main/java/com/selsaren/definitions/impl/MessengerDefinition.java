package com.selsaren.definitions.impl;

import com.syvirel.biz.pivot.definitions.IMessengerDefinition;

import java.util.Objects;
import java.util.Properties;

/**
 * The definition of a messenger: the plugin key of its implementation and its properties.
 */
public class MessengerDefinition implements IMessengerDefinition {

	private static final long serialVersionUID = 1L;

	/** The plugin key of the messenger */
	protected final String pluginKey;
	/** The properties of the messenger */
	protected final Properties properties;

	/**
	 * Constructor.
	 *
	 * @param pluginKey The plugin key of the messenger
	 * @param properties The properties of the messenger
	 */
	public MessengerDefinition(String pluginKey, Properties properties) {
		this.pluginKey = pluginKey;
		this.properties = properties;
	}

	@Override
	public String getPluginKey() {
		return pluginKey;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public int hashCode() {
		return Objects.hash(pluginKey, properties);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MessengerDefinition && Objects.equals(pluginKey, ((MessengerDefinition) obj).pluginKey)
				&& Objects.equals(properties, ((MessengerDefinition) obj).properties);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [pluginKey=" + pluginKey + ", properties=" + properties + "]";
	}

}
