// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IContextValuesDescription;

import java.util.List;

/** The description of a cube: the fields of its hierarchies and of its summed measures, its post-processed measures, and its shared context values. */
public class ActivePivotDescription implements IActivePivotDescription {

	protected final List<String> hierarchies;
	protected final List<String> aggregatedMeasures;
	protected final List<PostProcessorDescription> postProcessedMeasures;
	protected final List<IContextValue> sharedContexts;

	public ActivePivotDescription(List<String> hierarchies, List<String> aggregatedMeasures, List<IContextValue> sharedContexts) {
		this(hierarchies, aggregatedMeasures, List.of(), sharedContexts);
	}

	public ActivePivotDescription(List<String> hierarchies, List<String> aggregatedMeasures, List<PostProcessorDescription> postProcessedMeasures,
			List<IContextValue> sharedContexts) {
		this.hierarchies = List.copyOf(hierarchies);
		this.aggregatedMeasures = List.copyOf(aggregatedMeasures);
		this.postProcessedMeasures = List.copyOf(postProcessedMeasures);
		this.sharedContexts = List.copyOf(sharedContexts);
	}

	@Override
	public IContextValuesDescription getSharedContexts() {
		return () -> sharedContexts;
	}

	@Override
	public List<String> getHierarchies() {
		return hierarchies;
	}

	@Override
	public List<String> getAggregatedMeasures() {
		return aggregatedMeasures;
	}

	@Override
	public List<PostProcessorDescription> getPostProcessedMeasures() {
		return postProcessedMeasures;
	}

	@Override
	public String toString() {
		return "ActivePivotDescription[hierarchies=" + hierarchies + ", summed=" + aggregatedMeasures + ", postProcessed=" + postProcessedMeasures + "]";
	}
}
