// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

/**
 * A location in a cube: for each hierarchy but the measures, a path of member discriminators from the first level
 * down. A null coordinate is a wildcard (all the members of its level), a collection coordinate a set of members.
 */
public interface ILocation {

	/** @return a copy of the paths, one per hierarchy */
	Object[][] arrayCopy();

	/** @return the discriminator at a level of a hierarchy's path */
	Object getCoordinate(int hierarchyIndex, int levelIndex);

	/** @return the length of a hierarchy's path */
	int getLevelDepth(int hierarchyIndex);

	/** @return true if a coordinate is a wildcard or a set of members, i.e. the location spans several points */
	boolean isRange();
}
