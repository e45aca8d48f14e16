// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.dimension;

import java.util.Properties;
import java.util.Set;

public interface IDimensionInfo {

	enum DimensionType { STANDARD, MEASURE }

	String getName();

	Properties getProperties();

	int getOrdinal();

	/** @return the measure groups this dimension applies to */
	Set<String> getGroups();

	boolean isVisible();

	DimensionType getDimensionType();
}
