// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions.impl;

import java.util.Properties;

/** The description of a post-processed measure: its name, the plugin key of its post-processor and its properties. */
public class PostProcessorDescription {

	protected final String name;
	protected final String pluginKey;
	protected final Properties properties;

	public PostProcessorDescription(String name, String pluginKey, Properties properties) {
		this.name = name;
		this.pluginKey = pluginKey;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public String getPluginKey() {
		return pluginKey;
	}

	public Properties getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return name + "=" + pluginKey + properties;
	}
}
