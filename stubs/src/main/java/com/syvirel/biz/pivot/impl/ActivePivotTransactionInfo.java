// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/** What the commit of the facts of a datastore version did to a cube: the facts and members it added. */
public class ActivePivotTransactionInfo implements IActivePivotTransactionInfo {

	protected final MultiVersionActivePivot pivot;
	protected final IEpoch epoch;
	protected final long nbAddedFacts;
	protected final Map<IHierarchy, List<? extends IMember>> newMembers;
	protected final Properties properties = new Properties();

	/** @param newMembers the members the facts added, by version of their hierarchy */
	public ActivePivotTransactionInfo(MultiVersionActivePivot pivot, IEpoch epoch, long nbAddedFacts, Map<IHierarchy, List<? extends IMember>> newMembers) {
		this.pivot = pivot;
		this.epoch = epoch;
		this.nbAddedFacts = nbAddedFacts;
		this.newMembers = newMembers;
	}

	@Override
	public long getId() {
		return epoch.getId();
	}

	@Override
	public IEpoch getEpoch() {
		return epoch;
	}

	/** @return the version of the epoch of the transaction, null before the commit */
	@Override
	public ActivePivotVersion getActivePivotVersion() {
		return pivot.getVersion(epoch.getId());
	}

	@Override
	public long getNbAddedFacts() {
		return nbAddedFacts;
	}

	/** @return 0: facts are only added to a datastore */
	@Override
	public long getNbRemovedFacts() {
		return 0;
	}

	/** @return the members the facts added, by version of their hierarchy */
	@Override
	public Map<IHierarchy, List<? extends IMember>> getNewMembers() {
		return newMembers;
	}

	/** @return the members of the previous version that the committed version lacks: none, facts are only added */
	@Override
	public Map<IHierarchy, List<? extends IMember>> getRemovedMembers() {
		return Map.of();
	}

	@Override
	public boolean hasSchemaChanged() {
		return false;
	}

	/** @return null: no fact was removed */
	@Override
	public ILocationExpanderFactory createRemovedLocationExpanderFactory() {
		return null;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return "ActivePivotTransactionInfo[" + pivot.getId() + ", " + epoch + ", " + nbAddedFacts + " added facts]";
	}
}
