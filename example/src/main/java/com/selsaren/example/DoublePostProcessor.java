/*
 * Doubles the one underlying value of each location it is evaluated on, keeping whole numbers
 * integral, and registers itself as an engine post-processor under its plugin key.
 */
package com.selsaren.example;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.impl.ABasicPostProcessor;
import com.syvirel.fwk.QuartetExtendedPluginValue;

import java.util.Properties;

/** The example's own post-processor: twice its underlying measure, integral if the measure is. */
@QuartetExtendedPluginValue(intf = IPostProcessor.class, key = DoublePostProcessor.PLUGIN_KEY)
public class DoublePostProcessor extends ABasicPostProcessor<Number> {

	/**
	 * The plugin key, also the suffix of the doubled measure's name, e.g. pnl.DOUBLE as
	 * DistributedCluster builds it.
	 */
	public static final String PLUGIN_KEY = "DOUBLE";

	public DoublePostProcessor(String name, IPostProcessorCreationContext context, Properties properties) {
		super(name, context, properties);
	}

	@Override
	public Class<?> getOutputType() {
		return Number.class;
	}

	@Override
	public Number evaluate(ILocation location, Object[] underlyingValues) {
		final Object value = underlyingValues[0];
		// A location without an underlying value gets no doubled value.
		if (value == null) {
			return null;
		}
		// A Long or Integer doubles as a long, so 21 gives 42; any other Number doubles as a
		// double, so 1.5 gives 3.0.
		return value instanceof Long || value instanceof Integer ? (Number) (2L * ((Number) value).longValue()) : (Number) (2 * ((Number) value).doubleValue());
	}
}
