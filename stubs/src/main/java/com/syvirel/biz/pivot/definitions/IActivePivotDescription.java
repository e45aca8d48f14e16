// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions;

import com.syvirel.biz.pivot.definitions.impl.PostProcessorDescription;

import java.util.List;

/** The description of a cube. */
public interface IActivePivotDescription {

	/** @return the context values shared by all the users of the cube */
	IContextValuesDescription getSharedContexts();

	/** @return the fields of the facts that make the hierarchies: one hierarchy of one level each, in its own dimension */
	List<String> getHierarchies();

	/** @return the fields of the facts that are summed: one measure each, named {@code field.SUM} */
	List<String> getAggregatedMeasures();

	/** @return the post-processed measures of the cube */
	default List<PostProcessorDescription> getPostProcessedMeasures() {
		return List.of();
	}
}
