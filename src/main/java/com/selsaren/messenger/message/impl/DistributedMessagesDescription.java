/*
 * Turns cube dimensions and hierarchies into serializable HierarchyDescription beans, each pairing
 * a hierarchy's info with its level infos. The three static converters walk their input list in
 * order, build one bean per hierarchy through the IHierarchy constructor and return a new list. A
 * null input element becomes a null entry, and no state is shared between calls.
 */
package com.selsaren.messenger.message.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility beans used to describe hierarchies and their levels.
 */
public class DistributedMessagesDescription {
	
	/**
	 * Create the list of HierarchyDescription from the specified {@link IMultiVersionDimension}
	 */
	public static List<? extends HierarchyDescription> toMultiVersionHierarchiesDescriptions(List<? extends IMultiVersionDimension<? extends IHierarchy>> dimensions) {
		List<HierarchyDescription> descriptions = new ArrayList<>();
		// Each dimension adds one entry per hierarchy, so the output can be longer than the input:
		// dimensions [A with two hierarchies, null, B with one] give [A1, A2, null, B1]. A null
		// list throws NullPointerException at this loop.
		for (IMultiVersionDimension<? extends IHierarchy> dim : dimensions) {
			if (dim == null) {
				descriptions.add(null);
			} else {
				for (IHierarchy hier : dim.getHierarchies()) {
					descriptions.add(new HierarchyDescription(hier));
				}
			}
		}
		return descriptions;
	}
	
	/**
	 * Create the list of HierarchyDescription from the specified {@link IDimension}
	 */
	public static List<? extends HierarchyDescription> dimensionsToHierarchiesDescriptions(List<? extends IDimension<? extends IHierarchy>> dimensions) {
		List<HierarchyDescription> descriptions = new ArrayList<>();
		// Flattens plain dimensions the same way as the multi-version converter.
		for (IDimension<? extends IHierarchy> dim : dimensions) {
			if (dim == null) {
				descriptions.add(null);
			} else {
				for (IHierarchy hier : dim.getHierarchies()) {
					descriptions.add(new HierarchyDescription(hier));
				}
			}
		}
		return descriptions;
	}
	
	/**
	 * Create the list of HierarchyDescription from the specified {@link IHierarchy}
	 */
	public static List<? extends HierarchyDescription> hierarchiesToHierarchiesDescriptions(List<? extends IHierarchy> hierarchies) {
		List<HierarchyDescription> descriptions = new ArrayList<>();
		// The output has exactly one entry per input element, with nulls kept in their positions.
		for (IHierarchy h : hierarchies) {
			if (h == null) {
				descriptions.add(null);
			} else {
				descriptions.add(new HierarchyDescription(h));
			}
		}
		return descriptions;
	}

	public static class HierarchyDescription implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Both fields stay null after the no-argument constructor until the setters are called.
		 */
		protected IHierarchyInfo hierarchyInfo;

		protected List<ILevelInfo> levels;

		public HierarchyDescription() {
			super();
		}

		/**
		 * Stores the caller's list reference without copying it.
		 */
		public HierarchyDescription(IHierarchyInfo hierarchyInfo, List<ILevelInfo> levels) {
			super();
			this.hierarchyInfo = hierarchyInfo;
			this.levels = levels;
		}

		public HierarchyDescription(IHierarchy hierarchy) {
			super();
			this.hierarchyInfo = hierarchy.getHierarchyInfo();
			// Sized to the level count, then filled in the hierarchy's own level order.
			this.levels = new ArrayList<>(hierarchy.getLevels().size());
			for (ILevel lvl : hierarchy.getLevels()) {
				levels.add(lvl.getLevelInfo());
			}
		}

		public IHierarchyInfo getHierarchyInfo() {
			return hierarchyInfo;
		}

		public void setHierarchyInfo(IHierarchyInfo hierarchyInfo) {
			this.hierarchyInfo = hierarchyInfo;
		}

		/**
		 * Returns the stored list itself, so changes made by the caller change this bean.
		 */
		public List<ILevelInfo> getLevels() {
			return levels;
		}

		public void setLevels(List<ILevelInfo> levels) {
			this.levels = levels;
		}

	}
}
