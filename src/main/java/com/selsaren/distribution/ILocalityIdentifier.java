package com.selsaren.distribution;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Collection;

/**
 * Defines the query localization logic for {@link IDistributedActivePivotVersion}.
 */
public interface ILocalityIdentifier {

	/**
	 * Defines if an aggregate query on a cube can be fully distributed (localized) depending on a {@link IMeasureMember}.
	 * 
	 * @param cubeName
	 * @param location
	 * @param measureName is null if measure is not available in the location. If null, the localization will be done from the query.
	 * @return true if the request and the query can be localized based on the cube and the measure.
	 */
	boolean canBeLocalized(String cubeName, ILocation location, String measureName);

	/**
	 * Defines if a cube belongs to a single application or if it is shared between different applications.
	 *
	 * @param cubeName cubeName
	 * @return true if the cube belongs to a single application
	 */
	boolean belongsToSingleCube(String cubeName);

	/**
	 * Return the first distributed application in the given locations to localise the query.
	 * 
	 * @param locations - Collection of {@link ILocation}
	 * @param distributedDimension - Ordered list of distributed dimension names to apply localization effect.
	 * @return The first distributed application found in locations.
	 */
	Collection<String> getLocality(Collection<? extends ILocation> locations, Collection<String> distributedDimension);

	/**
	 * Return the first distributed application in the given location to localise the query.
	 * 
	 * @param locations - the {@link ILocation}
	 * @param distributedDimension - the measures to apply localization effect.
	 * @return The first distributed application found in locations.
	 */
	Collection<String> getLocality(ILocation locations, Collection<? extends IMeasureMember> distributedDimension);
}
