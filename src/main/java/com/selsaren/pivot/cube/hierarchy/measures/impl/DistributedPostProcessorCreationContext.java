package com.selsaren.pivot.cube.hierarchy.measures.impl;

import com.selsaren.distribution.IDistributedActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.PostProcessorCreationContext;

/**
 * Post-processor creation context exposing the measures provider as seen by an application.
 *
 */
public class DistributedPostProcessorCreationContext extends PostProcessorCreationContext {
	
	/** The measure provider as seen by the application. */
	protected final IMeasuresProvider distributedMeasuresProvider;

	/**
	 * Constructor.
	 * 
	 * @param applicationId the application id
	 * @param pivot the pivot
	 * @param measuresProvider the measure provider seen at this DAP
	 */
	public DistributedPostProcessorCreationContext(String applicationId, final IDistributedActivePivot pivot, final IMeasuresProvider measuresProvider) {
		super(pivot, measuresProvider);
	
		this.distributedMeasuresProvider = new DistributedMeasuresProvider(applicationId, this.measuresProvider);
	}

	public IMeasuresProvider getMeasuresProvider() {
		return this.distributedMeasuresProvider;
	}

}
