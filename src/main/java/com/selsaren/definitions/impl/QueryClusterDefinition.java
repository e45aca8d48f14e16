/*
 * Adds a list of distributed application definitions to the base cluster definition. Validation
 * runs the base checks first, then requires at least one application and validates each one in
 * turn. Equality, hashing and toString all include the application list. Cloning builds a new list
 * and clones every entry into it, so the copy and the source share no application objects. The
 * nested class holds an application id and an optional distributing-fields string, and checks
 * both.
 */
package com.selsaren.definitions.impl;

import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Implementation of {@link IQueryClusterDefinition}
 */
public class QueryClusterDefinition extends ClusterDefinition implements IQueryClusterDefinition {

	private static final long serialVersionUID = 1L;

	/** List of application given to the cluster definition */
	protected List<IDistributedApplicationDefinition> applications;

	public QueryClusterDefinition() {
		super();
	}

	public QueryClusterDefinition(String clusterId) {
		// Delegates to the two-argument constructor with null properties.
		this(clusterId, null);
	}

	public QueryClusterDefinition(String clusterId, Properties properties) {
		super(clusterId, properties);
	}

	@Override
	public List<IDistributedApplicationDefinition> getApplications() {
		return applications;
	}

	public void setApplications(List<IDistributedApplicationDefinition> applications) {
		this.applications = applications;
	}

	@Override
	public void validate(Object... parameters) throws QuartetRuntimeException {
		// Base-class checks run first, so their failures are reported before any application
		// problem.
		super.validate(parameters);

		// A null list and an empty list are rejected alike, and the message carries the cluster
		// id.
		if(applications == null || applications.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " id=" + id + " --> Please indicate at least one application.");
		} else {
			for(IDistributedApplicationDefinition sc : applications) {
				// The first application that throws stops the loop, so later entries are not
				// checked.
				sc.validate(parameters);
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// A null list adds 0, while an empty list adds 1 through List.hashCode, so the two hash
		// differently.
		result = prime * result + ((applications == null) ? 0 : applications.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The classes must match exactly, so a subclass instance is never equal to this one.
		if (getClass() != obj.getClass())
			return false;
		QueryClusterDefinition other = (QueryClusterDefinition) obj;
		if (applications == null) {
			if (other.applications != null)
				return false;
		} else if (!applications.equals(other.applications))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName());
		builder.append(" [clusterId=");
		builder.append(this.id);
		builder.append(", applications=");
		builder.append(applications);
		builder.append(", properties=");
		builder.append(properties);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public QueryClusterDefinition clone() {
		// The list is replaced below so the clone does not share it; a null list is left as
		// super.clone set it.
		QueryClusterDefinition clone = (QueryClusterDefinition) super.clone();

		if (applications != null) {
			// The copy is always an ArrayList, whatever list type the source held.
			clone.applications = new ArrayList<>();

			for ( IDistributedApplicationDefinition sc : applications)
				clone.applications.add(sc.clone());
		}

		return clone;
	}

	/**
	 * POJO implementation of {@link IDistributedApplicationDefinition}
	 */
	public static class DistributedApplicationDefinition implements IDistributedApplicationDefinition {

		private static final long serialVersionUID = 1L;

		/** Id of the application */
		protected String applicationId;
		/** Fields on which the data are distributed */
		protected String distributingFields;

		public DistributedApplicationDefinition() {
			super();
		}

		public DistributedApplicationDefinition(String applicationId, String distributingFields) {
			super();
			this.applicationId = applicationId;
			this.distributingFields = distributingFields;
		}

		@Override
		public String getApplicationId() {
			return applicationId;
		}

		public void setApplicationId(String applicationId) {
			this.applicationId = applicationId;
		}

		@Override
		public String getDistributingFields() {
			return distributingFields;
		}

		public void setDistributingFields(String distributingFields) {
			this.distributingFields = distributingFields;
		}

		@Override
		public void validate(Object... parameters) throws QuartetRuntimeException {
			// applicationId is required; distributingFields may be null but not empty, so "" fails
			// while null passes.
			if(applicationId == null)
				throw new QuartetRuntimeException(this.getClass().getName() + " -->The 'applicationId' is null");
			else if(distributingFields != null && distributingFields.isEmpty()) 
				throw new QuartetRuntimeException(this.getClass().getName() + " -->The 'distributingFields' is an empty string. Allowed values are null or non-empty string.");
		}

		public List<IUnresolvedImport> getUnresolvedImports() {
			// Always returns the immutable empty list, because this definition imports nothing.
			return Collections.emptyList();
		}

		@Override
		public IDistributedApplicationDefinition clone() {
			try {
				DistributedApplicationDefinition clone = (DistributedApplicationDefinition) super.clone();
				clone.distributingFields = distributingFields;
				return clone;
			} catch (CloneNotSupportedException e) {
				// Wraps the checked clone exception so that callers of clone need not handle it.
				throw new QuartetRuntimeException(e);
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Combines the same two fields that equals compares, first distributingFields and then
			// applicationId.
			result = prime * result + ((distributingFields == null) ? 0 : distributingFields.hashCode());
			result = prime * result + ((applicationId == null) ? 0 : applicationId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The classes must match exactly, as in the outer class's equals.
			if (getClass() != obj.getClass())
				return false;
			DistributedApplicationDefinition other = (DistributedApplicationDefinition) obj;
			if (distributingFields == null) {
				if (other.distributingFields != null)
					return false;
			} else if (!distributingFields.equals(other.distributingFields))
				return false;
			if (applicationId == null) {
				if (other.applicationId != null)
					return false;
			} else if (!applicationId.equals(other.applicationId))
				return false;
			return true;
		}
	}

}
