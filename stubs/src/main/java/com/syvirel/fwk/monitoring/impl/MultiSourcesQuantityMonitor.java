// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.monitoring.impl;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Records quantities per source and gives, per source, their count, average, latest and maximum. */
public class MultiSourcesQuantityMonitor {

	protected final String name;
	protected final Map<String, Quantities> sources = new ConcurrentHashMap<>();
	protected volatile boolean enabled;

	public MultiSourcesQuantityMonitor(String name) {
		this.name = name;
	}

	public void record(String source, long quantity) {
		if (enabled) {
			sources.computeIfAbsent(source, s -> new Quantities()).add(quantity);
		}
	}

	/** @param indicator one of COUNT, AVG, LATEST, MAX
	 * @return the indicator's value per source */
	public Map<String, ? extends Number> getIndicator(String indicator) {
		final Function<Quantities, Number> f;
		switch (indicator) {
		case "COUNT": f = q -> q.count; break;
		case "AVG": f = q -> q.count == 0 ? 0d : (double) q.sum / q.count; break;
		case "LATEST": f = q -> q.latest; break;
		case "MAX": f = q -> q.max; break;
		default: throw new IllegalArgumentException("Unknown indicator " + indicator + " of " + name);
		}
		final Map<String, Number> result = new TreeMap<>();
		sources.forEach((source, q) -> {
			synchronized (q) {
				result.put(source, f.apply(q));
			}
		});
		return result;
	}

	public void reset() {
		sources.clear();
	}

	protected static class Quantities {
		long count, sum, latest, max = Long.MIN_VALUE;

		synchronized void add(long quantity) {
			++count;
			sum += quantity;
			latest = quantity;
			max = Math.max(max, quantity);
		}
	}
}
