// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.io.Serializable;
import java.util.List;

/** Gives a coordinate to each level of the axis hierarchies, in order, but to the levels of type ALL. */
public class HierarchicalMapping implements IHierarchicalMapping, Serializable {

	private static final long serialVersionUID = 1L;

	/** Per hierarchy ordinal, per level, the coordinate */
	protected final int[][] coordinates;
	protected final boolean[] hasAll;
	protected final IWritableDictionary<?>[] dictionaries;

	/** @param hierarchies the hierarchies of the cube, each at the index of its ordinal */
	public HierarchicalMapping(List<? extends IHierarchy> hierarchies) {
		this.coordinates = new int[hierarchies.size()][];
		this.hasAll = new boolean[hierarchies.size()];
		int next = 0;
		for (int h = 0; h < hierarchies.size(); ++h) {
			final IHierarchy hierarchy = hierarchies.get(h);
			if (HierarchiesUtil.isMeasureHierarchy(hierarchy)) {
				coordinates[h] = new int[0];
				continue;
			}
			final List<? extends ILevel> levels = hierarchy.getLevels();
			coordinates[h] = new int[levels.size()];
			for (int l = 0; l < levels.size(); ++l) {
				if (l == 0 && levels.get(0).getLevelInfo().getClassificationType() == ILevelInfo.ClassificationType.ALL) {
					hasAll[h] = true;
					coordinates[h][l] = -1;
				} else {
					coordinates[h][l] = next++;
				}
			}
		}
		this.dictionaries = new IWritableDictionary<?>[next];
		for (int c = 0; c < next; ++c) {
			dictionaries[c] = new Dictionary<Object>();
		}
	}

	@Override
	public int getCoordinate(int hierarchyOrdinal, int levelOrdinal) {
		return coordinates[hierarchyOrdinal][levelOrdinal];
	}

	@Override
	public boolean hierarchyHasAll(int hierarchyOrdinal) {
		return hasAll[hierarchyOrdinal];
	}

	@Override
	public IWritableDictionary<?>[] getDictionaries() {
		return dictionaries;
	}
}
