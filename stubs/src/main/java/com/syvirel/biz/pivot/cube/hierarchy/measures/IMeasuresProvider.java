// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

import java.util.Collection;

public interface IMeasuresProvider {

	IMeasureMember getMeasure(String name);

	Collection<String> getAllMeasureNames();

	boolean containsMeasure(String name);

	IPostProcessor<?> getPostProcessor(IPostProcessedMeasure<?> measure);

	Collection<IPostProcessedMeasure<?>> getAllPostProcessorsMeasures();

	Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions();

	boolean isAdditionalMeasure(String name);
}
