// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** A hierarchy whose members form a tree under a root member, one tree level per level. */
public class AxisHierarchy implements IAxisHierarchy, Serializable {

	private static final long serialVersionUID = 1L;

	protected final IHierarchyInfo hierarchyInfo;
	protected final List<ILevelInfo> levelInfos;
	protected final RootAxisMember rootMember;

	public AxisHierarchy(IHierarchyInfo hierarchyInfo, List<? extends ILevelInfo> levels) {
		this.hierarchyInfo = hierarchyInfo;
		this.levelInfos = List.copyOf(levels);
		this.rootMember = createRootMember(levels);
	}

	protected RootAxisMember createRootMember(List<? extends ILevelInfo> levels) {
		return new RootAxisMember(this);
	}

	/** Creates a child of {@code parent} (of the root if null), on the level below the parent's. */
	public ITransactionalAxisMember createMember(Object discriminator, String name, ITransactionalAxisMember parent) {
		final int depth = parent == null ? 0 : levelInfos.indexOf(parent.getLevelInfo()) + 1;
		return new TransactionalAxisMember(discriminator, name, levelInfos.get(depth), parent, levelInfos.size() - 1);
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
	public List<? extends ILevel> getLevels() {
		final List<ILevel> levels = new ArrayList<>(levelInfos.size());
		for (ILevelInfo info : levelInfos) {
			levels.add(() -> info);
		}
		return levels;
	}

	@Override
	public Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember parent) {
		return ((TransactionalAxisMember) parent).childMembers.values().iterator();
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(int depth) {
		if (depth < 0) {
			return Collections.singletonList(rootMember);
		}
		List<IAxisMember> members = List.of(rootMember);
		for (int d = 0; d <= depth; ++d) {
			final List<IAxisMember> children = new ArrayList<>();
			for (IAxisMember m : members) {
				getChildrenIterator(m).forEachRemaining(children::add);
			}
			members = children;
		}
		return members;
	}

	/** The root of the members, above the first level. */
	public static class RootAxisMember extends TransactionalAxisMember {

		private static final long serialVersionUID = 1L;

		protected RootAxisMember(AxisHierarchy hierarchy) {
			super(null, hierarchy.getName(), null, null, hierarchy.levelInfos.size() - 1);
		}
	}
}
