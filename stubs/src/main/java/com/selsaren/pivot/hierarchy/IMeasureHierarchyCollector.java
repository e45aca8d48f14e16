// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.hierarchy;

import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;

/** A measure hierarchy that collects measures. */
public interface IMeasureHierarchyCollector extends IMeasureHierarchy {

	/** Adds the measures of the other measure hierarchy that this one does not have, by name. */
	void merge(IHierarchy other) throws MergeException;
}
