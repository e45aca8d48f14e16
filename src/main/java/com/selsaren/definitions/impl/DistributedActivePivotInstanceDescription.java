package com.selsaren.definitions.impl;

import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Properties;

/**
 * The description of a query cube: its id, its description, the cluster it gathers and its distribution properties.
 */
public class DistributedActivePivotInstanceDescription implements IDistributedActivePivotInstanceDescription {

	/** The id of the query cube */
	protected final String id;
	/** The description of the query cube */
	protected final IActivePivotDescription description;
	/** The cluster the query cube gathers */
	protected final QueryClusterDefinition clusterDefinition;
	/** The distribution properties */
	protected final Properties properties;

	/**
	 * Constructor.
	 *
	 * @param id The id of the query cube
	 * @param description The description of the query cube
	 * @param clusterDefinition The cluster the query cube gathers
	 * @param properties The distribution properties
	 */
	public DistributedActivePivotInstanceDescription(String id, IActivePivotDescription description, QueryClusterDefinition clusterDefinition, Properties properties) {
		this.id = id;
		this.description = description;
		this.clusterDefinition = clusterDefinition;
		this.properties = properties == null ? new Properties() : properties;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public IActivePivotDescription getDistributedActivePivotDescription() {
		return description;
	}

	@Override
	public IQueryClusterDefinition getClusterDefinition() {
		return clusterDefinition;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public void validate(Object... parameters) throws QuartetRuntimeException {
		if (id == null || description == null || clusterDefinition == null) {
			throw new QuartetRuntimeException(getClass().getName() + " id=" + id + " --> Please indicate the id, the description and the cluster of the query cube.");
		}
		clusterDefinition.validate(parameters);
	}

}
