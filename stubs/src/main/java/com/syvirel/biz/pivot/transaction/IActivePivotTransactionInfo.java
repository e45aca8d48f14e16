// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.transaction;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/** What a committed transaction of a cube did. */
public interface IActivePivotTransactionInfo extends ITransactionInfo {

	/** @return the version the transaction made */
	IActivePivotVersion getActivePivotVersion();

	IEpoch getEpoch();

	long getNbAddedFacts();

	long getNbRemovedFacts();

	/** @return the members the transaction added, by hierarchy */
	Map<IHierarchy, List<? extends IMember>> getNewMembers();

	/** @return the members the transaction removed, by hierarchy */
	Map<IHierarchy, List<? extends IMember>> getRemovedMembers();

	boolean hasSchemaChanged();

	/** @return the factory of the expanders of the locations whose facts were removed, null if none */
	ILocationExpanderFactory createRemovedLocationExpanderFactory();

	Properties getProperties();
}
