// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.monitoring.impl;

import com.syvirel.fwk.monitoring.IStatistics;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Named statistics, each either standalone or read from an indicator of a monitor. */
public abstract class AbstractStatistics implements IStatistics {

	protected final String name;
	/** The monitored statistics: monitor and indicator by statistic name. */
	protected final Map<String, Map.Entry<MultiSourcesQuantityMonitor, String>> monitored = new LinkedHashMap<>();
	protected final Set<String> standalone = new LinkedHashSet<>();

	protected AbstractStatistics(String name) {
		this.name = name;
	}

	protected void registerStandaloneStatistic(String statisticName) {
		standalone.add(statisticName);
	}

	protected void registerMonitoredStatistic(MultiSourcesQuantityMonitor monitor, String indicator, String statisticName) {
		monitored.put(statisticName, Map.entry(monitor, indicator));
	}

	protected volatile boolean enabled;

	public void enableAll() {
		enabled = true;
		monitored.values().forEach(e -> e.getKey().enabled = true);
	}

	public void disableAll() {
		enabled = false;
		monitored.values().forEach(e -> e.getKey().enabled = false);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** @return the value of a statistic: the indicator per source of a monitored one, else {@link #getValue(String)} */
	public Object retrieveStatistic(String statisticName) throws Exception {
		final Map.Entry<MultiSourcesQuantityMonitor, String> entry = monitored.get(statisticName);
		return entry != null ? entry.getKey().getIndicator(entry.getValue()) : getValue(statisticName);
	}

	protected Object getValue(String statisticName) throws Exception {
		return null;
	}

	protected Class<?> getType(String statisticName) {
		return getStatisticType(statisticName);
	}

	protected Class<?> getStatisticType(String statisticName) {
		return monitored.containsKey(statisticName) ? String[].class : standalone.contains(statisticName) ? Object.class : null;
	}

	/** @return one "source: value" line per source */
	protected String[] convertResults(Map<String, ? extends Number> values) {
		return values.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue()).toArray(String[]::new);
	}
}
