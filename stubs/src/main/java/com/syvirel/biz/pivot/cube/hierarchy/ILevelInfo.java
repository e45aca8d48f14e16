// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.ordering.IComparator;

import java.util.Properties;

public interface ILevelInfo {

	/** ALL: the level holds the single member that stands for all the others. */
	enum ClassificationType { REGULAR, ALL }

	enum LevelType { REGULAR }

	String getName();

	Properties getProperties();

	/** @return the depth of the level in its hierarchy, from 0 */
	int getOrdinal();

	IHierarchyInfo getHierarchyInfo();

	/** @return the field whose values are the members of the level */
	IField getField();

	/** @return the order of the members of the level */
	IComparator<Object> getComparator();

	ClassificationType getClassificationType();

	LevelType getLevelType();

	Properties getMemberProperties();

	/** @return the discriminator of the member of the facts that have no value for this level, or null */
	Object getUnknownMemberDiscriminator();
}
