// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.AMeasureMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

public final class HierarchiesUtil {

	/** The name of the measure dimension and of its hierarchy. */
	public static final String MEASURES = "Measures";
	/** The discriminator of the member of a level of type ALL. */
	public static final String ALL_MEMBER = "AllMember";

	private HierarchiesUtil() {
	}

	public static boolean isMeasureHierarchy(IHierarchy hierarchy) {
		return hierarchy instanceof IMeasureHierarchy;
	}

	public static boolean isMeasureHierarchy(IHierarchyInfo hierarchyInfo) {
		final IDimensionInfo dimensionInfo = hierarchyInfo.getDimensionInfo();
		return dimensionInfo != null && dimensionInfo.getDimensionType() == IDimensionInfo.DimensionType.MEASURE;
	}

	/** @return the info of a new measure dimension, of ordinal 0 */
	public static IDimensionInfo buildMeasureDimensionInfo() {
		return new DimensionInfo(MEASURES, new Properties(), 0, new HashSet<>(), true, IDimensionInfo.DimensionType.MEASURE);
	}

	/** @return copies of the measures */
	public static Collection<IMeasureMember> cloneMembers(List<? extends IMeasureMember> measures) {
		final List<IMeasureMember> clones = new ArrayList<>(measures.size());
		for (IMeasureMember m : measures) {
			clones.add(m instanceof AMeasureMember ? ((AMeasureMember) m).clone() : m);
		}
		return clones;
	}

	/** @return the level infos of the hierarchy */
	public static List<ILevelInfo> getLevelInfo(IHierarchy hierarchy) {
		final List<ILevelInfo> infos = new ArrayList<>();
		for (ILevel level : hierarchy.getLevels()) {
			infos.add(level.getLevelInfo());
		}
		return infos;
	}

	/** @return copies of the level infos of the levels, attached to another hierarchy info */
	public static List<ILevelInfo> copyLevelInfosWithNewHierarchyInfo(List<? extends ILevel> levels, IHierarchyInfo hierarchyInfo) {
		final List<ILevelInfo> infos = new ArrayList<>(levels.size());
		for (ILevel level : levels) {
			final ILevelInfo l = level.getLevelInfo();
			infos.add(new LevelInfo(l.getName(), l.getProperties(), l.getOrdinal(), l.getField(), l.getComparator(), l.getClassificationType(),
					l.getLevelType(), l.getMemberProperties(), hierarchyInfo));
		}
		return infos;
	}

	/** @return the index of the hierarchy with that name, 0 if none has it */
	public static int extractDefaultHierarchyIdx(List<? extends IHierarchy> hierarchies, String name) {
		for (int i = 0; i < hierarchies.size(); ++i) {
			if (hierarchies.get(i).getName().equals(name)) {
				return i;
			}
		}
		return 0;
	}

	/** @return the hierarchies of the dimensions in order, one null for a null dimension */
	public static List<IHierarchy> extractHierarchies(List<? extends IDimension<? extends IHierarchy>> dimensions) {
		final List<IHierarchy> hierarchies = new ArrayList<>();
		for (IDimension<? extends IHierarchy> dimension : dimensions) {
			if (dimension == null) {
				hierarchies.add(null);
			} else {
				hierarchies.addAll(dimension.getHierarchies());
			}
		}
		return hierarchies;
	}

	/** @return the ordinals of the hierarchies, sorted */
	public static int[] extractOrdinals(Collection<? extends IHierarchy> hierarchies) {
		final int[] ordinals = new int[hierarchies.size()];
		int i = 0;
		for (IHierarchy h : hierarchies) {
			ordinals[i++] = h.getOrdinal();
		}
		Arrays.sort(ordinals);
		return ordinals;
	}

	/** @return the discriminator of the default member of the first level: the ALL member, else the first member */
	public static Object getDefaultMember(IHierarchy hierarchy) {
		final List<? extends ILevel> levels = hierarchy.getLevels();
		if (!levels.isEmpty() && levels.get(0).getLevelInfo().getClassificationType() == ILevelInfo.ClassificationType.ALL) {
			return ALL_MEMBER;
		}
		if (hierarchy instanceof IAxisHierarchy) {
			final List<? extends IAxisMember> members = ((IAxisHierarchy) hierarchy).retrieveMembers(0);
			return members.isEmpty() ? null : members.get(0).getDiscriminator();
		}
		return null;
	}
}
