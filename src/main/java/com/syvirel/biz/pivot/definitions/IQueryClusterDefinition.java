package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.QuartetRuntimeException;

import java.io.Serializable;
import java.util.List;

/**
 * The definition of the cluster of a query cube: the applications whose data cubes it gathers.
 */
public interface IQueryClusterDefinition extends IClusterDefinition {

	/**
	 * @return The applications whose data cubes the query cube gathers
	 */
	List<IDistributedApplicationDefinition> getApplications();

	/**
	 * An application of the cluster.
	 */
	interface IDistributedApplicationDefinition extends Serializable, Cloneable {

		/**
		 * @return The id of the application
		 */
		String getApplicationId();

		/**
		 * @return The fields whose members split the data among the cubes of the application, or <code>null</code>
		 */
		String getDistributingFields();

		/**
		 * @param parameters The parameters of the validation
		 * @throws QuartetRuntimeException if the definition is not valid
		 */
		void validate(Object... parameters) throws QuartetRuntimeException;

		/**
		 * @return A copy of this definition
		 */
		IDistributedApplicationDefinition clone();

	}

}
