// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.postprocessing.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPrefetcher;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesRetrievalDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * A post-processor that computes its value at a location from the values of its underlying measures (property
 * {@value #UNDERLYING_MEASURES}, comma separated) at that same location.
 */
public abstract class ABasicPostProcessor<OutputType> implements IPostProcessor<OutputType> {

	public static final String UNDERLYING_MEASURES = "underlyingMeasures";

	protected final String name;
	protected final IPostProcessorCreationContext context;
	protected final Properties properties;
	protected final String[] underlyingMeasures;

	protected ABasicPostProcessor(String name, IPostProcessorCreationContext context, Properties properties) {
		this.name = name;
		this.context = context;
		this.properties = properties == null ? new Properties() : properties;
		final String underlying = this.properties.getProperty(UNDERLYING_MEASURES, "").trim();
		this.underlyingMeasures = underlying.isEmpty() ? new String[0] : underlying.split("\\s*,\\s*");
	}

	/** @return the names of the measures whose values the post-processor reads */
	public String[] getUnderlyingMeasures() {
		return underlyingMeasures.clone();
	}

	/** @return the value at the location, from the values of the underlying measures there (null when absent) */
	public abstract OutputType evaluate(ILocation location, Object[] underlyingValues);

	@Override
	public Properties getProperties() {
		return properties;
	}

	/** @return one prefetcher: the underlying measures at the asked locations */
	@Override
	public List<IPrefetcher> getPrefetchers() {
		final List<IMeasureMember> measures = new ArrayList<>();
		for (String measure : underlyingMeasures) {
			measures.add(context.getMeasuresProvider().getMeasure(measure));
		}
		return Collections.singletonList(locations -> locations.stream().map(l -> new AggregatesRetrievalDescription(l, measures))
				.collect(Collectors.toList()));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + ", underlying=" + String.join(",", underlyingMeasures) + "]";
	}
}
