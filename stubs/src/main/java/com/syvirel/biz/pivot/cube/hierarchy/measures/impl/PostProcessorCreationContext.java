// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;

public class PostProcessorCreationContext implements IPostProcessorCreationContext {

	protected final IActivePivot pivot;
	protected final IMeasuresProvider measuresProvider;

	public PostProcessorCreationContext(IActivePivot pivot, IMeasuresProvider measuresProvider) {
		this.pivot = pivot;
		this.measuresProvider = measuresProvider;
	}

	@Override
	public IActivePivot getPivot() {
		return pivot;
	}

	@Override
	public IMeasuresProvider getMeasuresProvider() {
		return measuresProvider;
	}
}
