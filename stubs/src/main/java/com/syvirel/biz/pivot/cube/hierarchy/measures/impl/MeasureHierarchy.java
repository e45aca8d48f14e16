// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.pivot.hierarchy.IMeasureHierarchyCollector;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The hierarchy whose members are the measures, on its single level. */
public class MeasureHierarchy implements IMeasureHierarchyCollector, Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the level of the measures. */
	public static final String MEASURES_LEVEL = "Measures";

	protected final IHierarchyInfo hierarchyInfo;
	protected MeasureLevel level;

	public MeasureHierarchy(IHierarchyInfo hierarchyInfo, Collection<? extends IMeasureMember> measures) {
		this.hierarchyInfo = hierarchyInfo;
		initializeLevel(new ArrayList<>(measures));
	}

	/** Replaces the measures by the given ones. */
	protected void initializeLevel(List<? extends IMeasureMember> measures) {
		this.level = new MeasureLevel(new LevelInfo(MEASURES_LEVEL, null, 0, null, null, null, null, null, hierarchyInfo), measures);
	}

	/** Adds the measures whose names this hierarchy does not hold yet. */
	protected void mergeMembers(List<? extends IMeasureMember> measures, List<IMember> addedMembers) {
		final Set<String> names = new HashSet<>();
		final List<IMeasureMember> merged = new ArrayList<>(level.getMembers());
		for (IMeasureMember m : merged) {
			names.add(m.getName());
		}
		for (IMeasureMember m : measures) {
			if (names.add(m.getName())) {
				merged.add(m);
				if (addedMembers != null) {
					addedMembers.add(m);
				}
			}
		}
		initializeLevel(merged);
	}

	/**
	 * Adds the measures of another measure hierarchy that this one does not hold, by name.
	 *
	 * @param addedMembers receives the added measures, may be null
	 * @param removedMembers receives the removed measures (a merge removes none), may be null
	 */
	public void merge(IHierarchy other, List<IMember> addedMembers, List<IMember> removedMembers) throws MergeException {
		if (other == null) {
			return;
		}
		if (!(other instanceof IMeasureHierarchy)) {
			throw new MergeException("Cannot merge hierarchy " + other.getName() + " into the measure hierarchy " + getName());
		}
		mergeMembers(((IMeasureHierarchy) other).retrieveMembers(), addedMembers);
	}

	@Override
	public void merge(IHierarchy other) throws MergeException {
		merge(other, null, null);
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers() {
		return level.getMembers();
	}

	@Override
	public String getName() {
		return hierarchyInfo.getName();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchyInfo;
	}

	@Override
	public int getOrdinal() {
		return hierarchyInfo.getOrdinal();
	}

	@Override
	public List<MeasureLevel> getLevels() {
		return Collections.singletonList(level);
	}

	@Override
	public MeasureHierarchy cloneWithMembers(List<? extends IMember> members) {
		final List<IMeasureMember> measures = new ArrayList<>(members.size());
		for (IMember m : members) {
			measures.add((IMeasureMember) m);
		}
		return new MeasureHierarchy(hierarchyInfo, measures);
	}

	@Override
	public String toString() {
		return "MeasureHierarchy " + getName() + " " + level.getMembers();
	}

	/** The level of the measures. */
	public static class MeasureLevel implements ILevel, Serializable {

		private static final long serialVersionUID = 1L;

		protected final ILevelInfo levelInfo;
		protected final List<IMeasureMember> members;

		public MeasureLevel(ILevelInfo levelInfo, List<? extends IMeasureMember> members) {
			this.levelInfo = levelInfo;
			this.members = Collections.unmodifiableList(new ArrayList<>(members));
		}

		public List<IMeasureMember> getMembers() {
			return members;
		}

		@Override
		public ILevelInfo getLevelInfo() {
			return levelInfo;
		}

		@Override
		public String getName() {
			return levelInfo.getName();
		}

		@Override
		public ILevelInfo.LevelType getType() {
			return levelInfo.getLevelType();
		}

		@Override
		public IHierarchyInfo getHierarchyInfo() {
			return levelInfo.getHierarchyInfo();
		}
	}
}
