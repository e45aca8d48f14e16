package com.selsaren.definitions.impl;

import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;

import java.util.Objects;
import java.util.Properties;

/**
 * The definition of the cluster of a data cube, with the application the cube belongs to.
 */
public class DataClusterDefinition extends ClusterDefinition implements IDataClusterDefinition {

	private static final long serialVersionUID = 1L;

	/** The id of the application the data cube belongs to */
	protected String applicationId;

	/**
	 * Constructor.
	 *
	 * @param clusterId The id of the cluster
	 * @param applicationId The id of the application the data cube belongs to
	 * @param properties The properties of the cluster
	 */
	public DataClusterDefinition(String clusterId, String applicationId, Properties properties) {
		super(clusterId, properties);
		this.applicationId = applicationId;
	}

	@Override
	public String getApplicationId() {
		return applicationId;
	}

	@Override
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	@Override
	public int hashCode() {
		// Combines the inherited hash with the application id, so definitions that differ only by
		// application usually hash apart; a null id adds 0.
		return 31 * super.hashCode() + Objects.hashCode(applicationId);
	}

	@Override
	public boolean equals(Object obj) {
		// The cast runs only after super.equals has returned true, so this relies on that check
		// rejecting any object that is not a DataClusterDefinition.
		return super.equals(obj) && Objects.equals(applicationId, ((DataClusterDefinition) obj).applicationId);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [clusterId=" + id + ", applicationId=" + applicationId + ", properties=" + properties + "]";
	}

}
