package com.syvirel.biz.pivot.definitions;

/**
 * The definition of the cluster of a data cube.
 */
public interface IDataClusterDefinition extends IClusterDefinition {

	/**
	 * @return The id of the application the data cube belongs to
	 */
	String getApplicationId();

	/**
	 * @param applicationId The id of the application the data cube belongs to
	 */
	void setApplicationId(String applicationId);

}
