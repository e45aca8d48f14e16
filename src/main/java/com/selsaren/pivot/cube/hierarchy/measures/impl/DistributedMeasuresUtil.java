package com.selsaren.pivot.cube.hierarchy.measures.impl;

import com.selsaren.store.Types;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.PostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IDistributedPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

import java.util.Properties;
import java.util.stream.Stream;

/**
 * Utility class to handle measures, destined to user applications and measures providers.
 */
public class DistributedMeasuresUtil {

	/**
	 * Plugin key of the post-processor used to wrap distributed measures.
	 */
	public static final String DISTRIBUTED_POST_PROCESSOR_PLUGIN_KEY = "SIMPLE_DISTRIBUTED";

	/**
	 * Creation of the proxy measure, and create the post processor if the proxy is a post processed measure. No
	 * application id is pre-pended to the measure names.
	 * 
	 * @param measure
	 *            the measure
	 * @param measuresProvider
	 *            the measures provider
	 * @param allPostProcessorsAreDistributed
	 *            the default for evaluating post-processors in the data cube
	 * @return the proxy measure
	 */
	public static AProxyMeasure createProxyMeasure(final IMeasureMember measure,
			IMeasuresProvider measuresProvider,
			boolean allPostProcessorsAreDistributed) {
		return createProxyMeasure(measure, measuresProvider, null, allPostProcessorsAreDistributed);
	}

	/**
	 * Creation of the proxy measure, and create the post processor if the proxy is a post processed measure.
	 * 
	 * @param measure
	 *            the measure
	 * @param measuresProvider
	 *            the measures provider
	 * @param applicationId
	 *            the application id to pre-pend on all measures
	 * @param allPostProcessorsAreDistributed
	 *            the default for evaluating post-processors in the data cube
	 * @return the proxy measure
	 */
	public static AProxyMeasure createProxyMeasure(final IMeasureMember measure,
			IMeasuresProvider measuresProvider,
			String applicationId,
			boolean allPostProcessorsAreDistributed) {
		// Create the proxy
		if (measure instanceof IAggregatedMeasure) {
			if (applicationId == null) {
				return new ProxyAggregatedMeasure<>((IAggregatedMeasure<?, ?>) measure, measure.getName());
			}
			else {
				final IAggregatedMeasure<?, ?> aggMeasure = ((IAggregatedMeasure<?, ?>) measure);
				return new ProxyAggregatedMeasure<>(aggMeasure, MeasuresUtil.getGlobalMeasureName(aggMeasure.getFieldName(), applicationId), MeasuresUtil.getGlobalMeasureName(aggMeasure.getName(), applicationId));
			}
		}
		else if (measure instanceof IPostProcessedMeasure<?>) {

			final String measureName = ((applicationId == null) ? measure.getName() : MeasuresUtil.getGlobalMeasureName(measure.getName(), applicationId));
			final IPostProcessor<?> associatedPostProcessor = measuresProvider.getPostProcessor(((IPostProcessedMeasure<?>) measure));

			boolean shouldBeDistributed = shouldBeDistributed(measure.getProperties(), allPostProcessorsAreDistributed, associatedPostProcessor);

			if (shouldBeDistributed) {
				final PostProcessedMeasure<?> postProcessedMeasure = wrapInDistributedPostProcessor(measure, measureName, associatedPostProcessor);
				return new ProxyPostProcessedMeasure<>(postProcessedMeasure, measureName);
			}
			else {
				return new ProxyPostProcessedMeasure<>((IPostProcessedMeasure<?>) measure, measureName);
			}
		}
		else {
			throw new IllegalArgumentException("Unknown measure type: " + measure.getClass());
		}
	}

	/**
	 * @param properties
	 *            the properties of the post-processed measure.
	 * @param allPostProcessorsAreDistributed
	 *            a boolean indicating whether the post-processors can be distributed.
	 * @param associatedPostProcessor
	 *            the associated post-processor.
	 * @return true if the post-processor associated with the measure can be evaluated in the datacube,
	 *         false otherwise.
	 */
	protected static boolean shouldBeDistributed(Properties properties,
			boolean allPostProcessorsAreDistributed,
			IPostProcessor<?> associatedPostProcessor) {
		if (associatedPostProcessor instanceof IDistributedPostProcessor) {
			return false;
		}
		else {
			return ((null == properties) ? allPostProcessorsAreDistributed : Boolean.parseBoolean(properties.getProperty("executeInDataCube", Boolean.toString(allPostProcessorsAreDistributed))));
		}
	}

	/**
	 * Wraps the measure in a {@link PostProcessedMeasure} with
	 * {@link DistributedMeasuresUtil#DISTRIBUTED_POST_PROCESSOR_PLUGIN_KEY} as post process.
	 * 
	 * The {@link PostProcessedMeasure} is configured so that it can be evaluated after the accumulators evaluation,
	 * but in the datacube.
	 * 
	 * @param measure
	 *            The measure to wrap in the post process measure.
	 * @param measureName
	 *            the post processed measure name.
	 * @param associatedPostProcessor
	 *            the post processor wrapped in the new post-processor.
	 * 
	 * @return the distributed measure.
	 */
	@SuppressWarnings("rawtypes")
	protected static PostProcessedMeasure<?> wrapInDistributedPostProcessor(
			final IMeasureMember measure,
			final String measureName,
			final IPostProcessor<?> associatedPostProcessor) {
		final PostProcessedMeasure<?> postProcessedMeasure = new PostProcessedMeasure<>(measure.getName(),
				DistributedMeasuresUtil.DISTRIBUTED_POST_PROCESSOR_PLUGIN_KEY,
				measure.getFolder(),
				measure.getGroup(),
				measure.isVisible());

		final Properties properties = new Properties();
		properties.setProperty("underlyingMeasures", measureName);

		final String outputTypeString = Types.getTypeString(associatedPostProcessor.getOutputType());
		properties.setProperty("outputType", outputTypeString);

		final String aggregationFunction = associatedPostProcessor.getProperties().getProperty("aggregationFunction");
		properties.setProperty("aggregationFunction",
				null == aggregationFunction ? getDefaultAggregationFunction(outputTypeString) : aggregationFunction);

		postProcessedMeasure.setProperties(properties);
		return postProcessedMeasure;
	}

	/**
	 * @return the default aggregation function to apply if none is specified.
	 */
	protected static String getDefaultAggregationFunction(String outputTypeString) {
		if (Stream.of("string", "boolean").anyMatch(t -> t.equalsIgnoreCase(outputTypeString))) {
			return "COPY";
		}
		else {
			return "SUM";
		}
	}
}
