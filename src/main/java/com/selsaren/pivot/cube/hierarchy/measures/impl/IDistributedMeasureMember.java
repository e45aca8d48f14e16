package com.selsaren.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;

/**
 * Measure member bound to a distributed application.
 * 
 */
public interface IDistributedMeasureMember extends IMeasureMember {

	/**
	 * Gets the application.
	 * 
	 * @return the application
	 */
	IQueryClusterDefinition.IDistributedApplicationDefinition getApplication();

	/**
	 * Sets the application.
	 * 
	 * @param subCluster
	 *            the subCluster to set
	 */
	void setApplication(IQueryClusterDefinition.IDistributedApplicationDefinition subCluster);

}
