// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.provider;

import com.selsaren.dic.IWritableDictionary;

/** Maps each level of each axis hierarchy of a cube to a coordinate of its points, with the dictionary of the coordinate. */
public interface IHierarchicalMapping {

	/** @return the coordinate of the level of the hierarchy, -1 for a level of type ALL */
	int getCoordinate(int hierarchyOrdinal, int levelOrdinal);

	/** @return whether the first level of the hierarchy is of type ALL */
	boolean hierarchyHasAll(int hierarchyOrdinal);

	/** @return the dictionaries of the members, one per coordinate */
	IWritableDictionary<?>[] getDictionaries();
}
