// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.IActivePivot;

/** What a post-processor is created with. */
public interface IPostProcessorCreationContext {

	IActivePivot getPivot();

	IMeasuresProvider getMeasuresProvider();
}
