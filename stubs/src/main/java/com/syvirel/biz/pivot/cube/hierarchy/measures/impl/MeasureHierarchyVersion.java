// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.io.Serializable;
import java.util.List;

/** The measures of a multi-version measure hierarchy at an epoch: a copy of its base made at the commit. */
public class MeasureHierarchyVersion implements IMeasureHierarchyVersion, Serializable {

	private static final long serialVersionUID = 1L;

	protected final IEpoch epoch;
	protected final MeasureHierarchy underlying;

	public MeasureHierarchyVersion(IEpoch epoch, MeasureHierarchy base) {
		this.epoch = epoch;
		this.underlying = buildUnderlying(base);
	}

	/** @return the hierarchy this version holds, made from the base */
	protected MeasureHierarchy buildUnderlying(MeasureHierarchy base) {
		return new MeasureHierarchy(base.getHierarchyInfo(), base.retrieveMembers());
	}

	@Override
	public IEpoch getEpoch() {
		return epoch;
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers() {
		return underlying.retrieveMembers();
	}

	@Override
	public String getName() {
		return underlying.getName();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return underlying.getHierarchyInfo();
	}

	@Override
	public int getOrdinal() {
		return underlying.getOrdinal();
	}

	@Override
	public List<MeasureHierarchy.MeasureLevel> getLevels() {
		return underlying.getLevels();
	}

	@Override
	public MeasureHierarchy cloneWithMembers(List<? extends IMember> members) {
		return underlying.cloneWithMembers(members);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getName() + " at epoch " + epoch.getId() + ": " + retrieveMembers() + "]";
	}
}
