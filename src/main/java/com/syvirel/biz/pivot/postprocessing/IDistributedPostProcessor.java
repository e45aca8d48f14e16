package com.syvirel.biz.pivot.postprocessing;

import com.syvirel.biz.pivot.ILocation;

public interface IDistributedPostProcessor<OutputType> extends IPartitionedPostProcessor<OutputType> {

	/**
	 * Name of the property that tells whether the post-processor may be executed in the data cube.
	 */
	public static final String EXECUTE_IN_DATA_CUBE_PROPERTY = "executeInDataCube";
	
	/**
	 * Returns true if the post processor is capable of performing its computation
	 * at the given location in the data cube.
	 * 
	 * @param location the location in which post processing is evaluated.
	 * @return Whether this post processor can perform its computation in the data cube
	 */
	boolean canBeDistributed(ILocation location);
	
	
}
