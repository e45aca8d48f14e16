package com.selsaren.definitions.impl;

import com.syvirel.biz.pivot.definitions.IClusterDefinition;
import com.syvirel.biz.pivot.definitions.IMessengerDefinition;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Objects;
import java.util.Properties;

/**
 * The definition of a cluster: its id, its properties and the definition of the messenger that joins it.
 */
public class ClusterDefinition implements IClusterDefinition, Cloneable {

	private static final long serialVersionUID = 1L;

	/** The id of the cluster */
	protected String id;
	/** The properties of the cluster */
	protected Properties properties;
	/** The definition of the messenger */
	protected IMessengerDefinition messengerDefinition;

	/** Constructor */
	public ClusterDefinition() {
	}

	/**
	 * Constructor.
	 *
	 * @param id The id of the cluster
	 * @param properties The properties of the cluster
	 */
	public ClusterDefinition(String id, Properties properties) {
		this.id = id;
		this.properties = properties;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public IMessengerDefinition getMessengerDefinition() {
		return messengerDefinition;
	}

	/**
	 * @param messengerDefinition The definition of the messenger
	 */
	public void setMessengerDefinition(IMessengerDefinition messengerDefinition) {
		this.messengerDefinition = messengerDefinition;
	}

	/**
	 * @param parameters The parameters of the validation
	 * @throws QuartetRuntimeException if the id or the messenger definition is missing
	 */
	public void validate(Object... parameters) throws QuartetRuntimeException {
		if (id == null || id.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> Please indicate the id of the cluster.");
		} else if (messengerDefinition == null) {
			throw new QuartetRuntimeException(getClass().getName() + " id=" + id + " --> Please indicate the messenger definition.");
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, properties, messengerDefinition);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		final ClusterDefinition other = (ClusterDefinition) obj;
		return Objects.equals(id, other.id) && Objects.equals(properties, other.properties) && Objects.equals(messengerDefinition, other.messengerDefinition);
	}

	@Override
	public ClusterDefinition clone() {
		try {
			return (ClusterDefinition) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new QuartetRuntimeException(e);
		}
	}

}
