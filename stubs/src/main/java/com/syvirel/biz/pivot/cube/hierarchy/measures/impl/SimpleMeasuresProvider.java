// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The measures of a cube version by name, with the post-processors of the post-processed ones. */
public class SimpleMeasuresProvider implements IMeasuresProvider {

	protected final Map<String, IMeasureMember> measures = new LinkedHashMap<>();
	protected final Map<String, IPostProcessor<?>> postProcessors = new LinkedHashMap<>();

	public void addMeasure(IMeasureMember measure) {
		measures.put(measure.getName(), measure);
	}

	public void removeMeasure(IMeasureMember measure) {
		measures.remove(measure.getName());
		postProcessors.remove(measure.getName());
	}

	public void addPostProcessor(IPostProcessedMeasure<?> measure, IPostProcessor<?> postProcessor) {
		postProcessors.put(measure.getName(), postProcessor);
	}

	@Override
	public IMeasureMember getMeasure(String name) {
		return measures.get(name);
	}

	@Override
	public Collection<String> getAllMeasureNames() {
		return Collections.unmodifiableCollection(measures.keySet());
	}

	@Override
	public boolean containsMeasure(String name) {
		return measures.containsKey(name);
	}

	@Override
	public IPostProcessor<?> getPostProcessor(IPostProcessedMeasure<?> measure) {
		return postProcessors.get(measure.getName());
	}

	@Override
	public Collection<IPostProcessedMeasure<?>> getAllPostProcessorsMeasures() {
		final Collection<IPostProcessedMeasure<?>> result = new ArrayList<>();
		for (String name : postProcessors.keySet()) {
			result.add((IPostProcessedMeasure<?>) measures.get(name));
		}
		return result;
	}

	/** @return none: the measures of this provider all come from the measure hierarchy */
	@Override
	public Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions() {
		return Collections.emptyList();
	}

	@Override
	public boolean isAdditionalMeasure(String name) {
		return false;
	}
}
