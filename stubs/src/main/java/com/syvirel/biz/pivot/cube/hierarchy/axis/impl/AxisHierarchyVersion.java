// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/** The members of a multi-version axis hierarchy at an epoch: the members of its base that exist at the epoch. */
public class AxisHierarchyVersion implements IAxisHierarchyVersion, Serializable {

	private static final long serialVersionUID = 1L;

	protected final AxisHierarchyBase base;
	protected final IEpoch epoch;
	/** Keeps the members of the base that exist at the epoch */
	protected final Predicate<IMultiVersionAxisMember> epochPredicate;
	/** Whether no member exists at the epoch */
	protected boolean isEmpty;
	/** Per level, whether some member of the level has no child */
	protected final boolean[] hasMdxLeafMember;

	public AxisHierarchyVersion(AxisHierarchyBase base, IEpoch epoch) {
		this.base = base;
		this.epoch = epoch;
		this.epochPredicate = new AxisHierarchyBase.EpochPredicate(epoch.getId());
		this.isEmpty = base.rootAxisMember.isLeaf(epoch.getId());
		this.hasMdxLeafMember = new boolean[base.mdxLeafMemberCount.length];
		for (int l = 0; l < hasMdxLeafMember.length; ++l) {
			hasMdxLeafMember[l] = base.mdxLeafMemberCount[l] > 0;
		}
	}

	public AxisHierarchyBase getBase() {
		return base;
	}

	@Override
	public IEpoch getEpoch() {
		return epoch;
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}

	public boolean hasMdxLeafMember(int level) {
		return hasMdxLeafMember[level];
	}

	@Override
	public String getName() {
		return base.getName();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return base.getHierarchyInfo();
	}

	@Override
	public int getOrdinal() {
		return base.getHierarchyInfo().getOrdinal();
	}

	@Override
	public List<AxisLevel> getLevels() {
		return base.getLevels();
	}

	@Override
	public AxisHierarchy cloneWithMembers(List<? extends IMember> members) {
		return base.cloneWithMembers(members);
	}

	@Override
	public Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember parent) {
		return base.getChildrenIterator(epochPredicate, parent);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(int depth) {
		return base.retrieveMembers(epochPredicate, depth);
	}

	public List<? extends IAxisMember> retrieveMembers(String[] path) {
		return base.retrieveMembers(epochPredicate, path);
	}

	public List<? extends IAxisMember> retrieveMembers(Object[] path) {
		return base.retrieveMembers(epochPredicate, path);
	}

	public IAxisMember getChild(IAxisMember parent, Object discriminator) {
		return base.getChild(epochPredicate, parent, discriminator);
	}

	public IAxisMember retrieveChild(IAxisMember parent, String name) {
		return base.retrieveChild(epochPredicate, parent, name);
	}

	public List<? extends IAxisMember> getChildren(IAxisMember parent) {
		return base.getChildren(epochPredicate, parent);
	}

	public int estimateChildren(IAxisMember parent) {
		return base.estimateChildren(epochPredicate, parent);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getName() + " at epoch " + epoch.getId() + "]";
	}
}
