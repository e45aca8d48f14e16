// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.Properties;

public interface IAxisMember extends IMember {

	Object getDiscriminator();

	/** @return the level of the member, null for the root member */
	ILevelInfo getLevelInfo();

	/** @return the ordinal of the level of the member, -1 for the root member */
	int getDepth();

	IHierarchyInfo getHierarchyInfo();

	/** @return the discriminators from the first level down to this member */
	Object[] getObjectPath();

	Properties getProperties();
}
