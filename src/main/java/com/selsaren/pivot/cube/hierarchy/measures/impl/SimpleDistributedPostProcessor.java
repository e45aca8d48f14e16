package com.selsaren.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;
import com.syvirel.biz.pivot.postprocessing.IDistributedPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.impl.ABasicPostProcessor;
import com.syvirel.fwk.QuartetExtendedPluginValue;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The post-processor of a measure that the query cube gets from the data cubes, which evaluate it
 * ({@link DistributedMeasuresUtil#wrapInDistributedPostProcessor}): its value at a location is the values of its
 * underlying measure in the data cubes, combined with its aggregation function (property
 * {@value #AGGREGATION_FUNCTION}: SUM, MAX, MIN or COPY).
 */
@QuartetExtendedPluginValue(intf = IPostProcessor.class, key = DistributedMeasuresUtil.DISTRIBUTED_POST_PROCESSOR_PLUGIN_KEY)
public class SimpleDistributedPostProcessor extends ABasicPostProcessor<Object> implements IDistributedPostProcessor<Object> {

	/** The property that names the function combining the values of the data cubes */
	public static final String AGGREGATION_FUNCTION = "aggregationFunction";

	/** The property that names the type of the values, as {@link com.selsaren.store.Types#getTypeString(Class)} does */
	public static final String OUTPUT_TYPE = "outputType";

	protected final String aggregationFunction;

	protected final Class<?> outputType;

	public SimpleDistributedPostProcessor(String name, IPostProcessorCreationContext context, Properties properties) {
		super(name, context, properties);
		this.aggregationFunction = this.properties.getProperty(AGGREGATION_FUNCTION, "SUM").toUpperCase(Locale.ROOT);
		this.outputType = parseType(this.properties.getProperty(OUTPUT_TYPE, "object"));
	}

	protected static Class<?> parseType(String type) {
		switch (type.toLowerCase(Locale.ROOT)) {
		case "double":
			return Double.class;
		case "float":
			return Float.class;
		case "long":
			return Long.class;
		case "int":
			return Integer.class;
		case "boolean":
			return Boolean.class;
		case "string":
			return String.class;
		default:
			return Object.class;
		}
	}

	/** The data cubes evaluate the measure at any location. */
	@Override
	public boolean canBeDistributed(ILocation location) {
		return true;
	}

	/** The computation is split along the data cubes, not along levels. */
	@Override
	public List<? extends ILevelInfo> getPartitioningLevels(ILocation location) {
		return Collections.emptyList();
	}

	@Override
	public Class<?> getOutputType() {
		return outputType;
	}

	/** @return the values (of the data cubes) combined with the aggregation function, null if none */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object evaluate(ILocation location, Object[] underlyingValues) {
		Object result = null;
		for (Object value : underlyingValues) {
			if (value == null) {
				continue;
			}
			if (result == null) {
				result = value;
				continue;
			}
			switch (aggregationFunction) {
			case "SUM":
				result = PointListRetrievalResult.sum(result, value);
				break;
			case "MAX":
				result = ((Comparable) value).compareTo(result) > 0 ? value : result;
				break;
			case "MIN":
				result = ((Comparable) value).compareTo(result) < 0 ? value : result;
				break;
			case "COPY":
				if (!value.equals(result)) {
					throw new IllegalStateException("The data cubes give different values to " + name + " at " + location + ": " + result + ", " + value);
				}
				break;
			default:
				throw new UnsupportedOperationException("Unknown aggregation function " + aggregationFunction + " of " + name);
			}
		}
		return result;
	}
}
