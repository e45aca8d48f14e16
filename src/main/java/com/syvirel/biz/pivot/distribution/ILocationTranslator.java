package com.syvirel.biz.pivot.distribution;

import com.syvirel.biz.pivot.ILocation;

import java.util.Collection;
import java.util.Map;

/**
 * Translates the locations of a query cube into those of a data cube whose hierarchies may differ.
 */
public interface ILocationTranslator {

	/**
	 * @param location A location of the query cube
	 * @return The location in the data cube, or <code>null</code> if it does not exist there
	 */
	ILocation translatefromGlobal(ILocation location);

	/**
	 * @param location A location of the data cube
	 * @param scope The location of the query cube it answers
	 * @return The locations of the query cube that it stands for
	 */
	Collection<ILocation> translateFromLocal(ILocation location, ILocation scope);

	/**
	 * @return The member of each hierarchy, by its index in the query cube, that the data cube lacks
	 */
	Map<Integer, Object> getMissingHierarchiesMember();

}
