package com.syvirel.biz.pivot.distribution;

import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Properties;

/**
 * The description of a query cube: its id, the description of the cube, the cluster it gathers and its distribution
 * properties.
 */
public interface IDistributedActivePivotInstanceDescription {

	/**
	 * @return The id of the query cube
	 */
	String getId();

	/**
	 * @return The description of the query cube
	 */
	IActivePivotDescription getDistributedActivePivotDescription();

	/**
	 * @return The definition of the cluster the query cube gathers
	 */
	IQueryClusterDefinition getClusterDefinition();

	/**
	 * @return The distribution properties of the query cube
	 */
	Properties getProperties();

	/**
	 * @param parameters The parameters of the validation
	 * @throws QuartetRuntimeException if the description is not valid
	 */
	void validate(Object... parameters) throws QuartetRuntimeException;

}
