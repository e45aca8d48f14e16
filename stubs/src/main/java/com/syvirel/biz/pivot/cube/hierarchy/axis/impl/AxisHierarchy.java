// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** A hierarchy whose members form a tree under a root member, one tree depth per level: a contribution or a delta. */
public class AxisHierarchy implements IAxisHierarchyCollector, Serializable {

	private static final long serialVersionUID = 1L;

	protected final IHierarchyInfo hierarchyInfo;
	protected final List<ILevelInfo> levelInfos;
	protected final List<AxisLevel> levels;
	protected final RootAxisMember rootMember;

	public AxisHierarchy(IHierarchyInfo hierarchyInfo, List<? extends ILevelInfo> levels) {
		this.hierarchyInfo = hierarchyInfo;
		this.levelInfos = List.copyOf(levels);
		final List<AxisLevel> axisLevels = new ArrayList<>(levels.size());
		for (ILevelInfo info : levels) {
			axisLevels.add(new AxisLevel(info));
		}
		this.levels = Collections.unmodifiableList(axisLevels);
		this.rootMember = createRootMember(levels);
	}

	protected RootAxisMember createRootMember(List<? extends ILevelInfo> levels) {
		return new RootAxisMember(this);
	}

	/** Creates a child of {@code parent} (of the root if null), on the level below the parent's. */
	public ITransactionalAxisMember createMember(Object discriminator, String name, ITransactionalAxisMember parent) {
		final int depth = parent == null ? 0 : parent.getDepth() + 1;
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
	public List<AxisLevel> getLevels() {
		return levels;
	}

	@Override
	public Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember parent) {
		return ((TransactionalAxisMember) parent).childMembers.values().iterator();
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(int depth) {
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

	@Override
	public void contributeMembers(boolean contributeCount, List<? extends IAxisMember> members) {
		for (IAxisMember member : members) {
			final Object[] path = member.getObjectPath();
			TransactionalAxisMember current = rootMember;
			for (int d = 0; d < path.length; ++d) {
				TransactionalAxisMember child = (TransactionalAxisMember) current.childMembers.get(path[d]);
				if (child == null) {
					final String name = d == path.length - 1 ? member.getName() : String.valueOf(path[d]);
					child = (TransactionalAxisMember) createMember(path[d], name, current == rootMember ? null : current);
					current.childMembers.put(path[d], child);
				}
				if (contributeCount) {
					child.contributorCount++;
				}
				current = child;
			}
		}
	}

	@Override
	public void merge(IAxisHierarchyCollector other) throws MergeException {
		if (!other.getName().equals(getName())) {
			throw new MergeException("Cannot merge hierarchy " + other.getName() + " into hierarchy " + getName());
		}
		mergeChildren(rootMember, (ITransactionalAxisMember) other.retrieveMembers(-1).get(0));
	}

	protected void mergeChildren(TransactionalAxisMember target, ITransactionalAxisMember toMerge) throws MergeException {
		for (ITransactionalAxisMember child : toMerge.getChildren().values()) {
			TransactionalAxisMember targetChild = (TransactionalAxisMember) target.childMembers.get(child.getDiscriminator());
			if (targetChild == null) {
				if (target.getDepth() + 1 >= levelInfos.size()) {
					throw new MergeException("Member " + child + " is below the deepest level of hierarchy " + getName());
				}
				targetChild = (TransactionalAxisMember) createMember(child.getDiscriminator(), child.getName(), target == rootMember ? null : target);
				target.childMembers.put(child.getDiscriminator(), targetChild);
			}
			targetChild.contributorCount += child.getContributorsCount();
			mergeChildren(targetChild, child);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public AxisHierarchy cloneWithMembers(List<? extends IMember> members) {
		final AxisHierarchy clone = new AxisHierarchy(hierarchyInfo, levelInfos);
		clone.contributeMembers(true, (List<? extends IAxisMember>) members);
		return clone;
	}

	@Override
	public String toString() {
		return "AxisHierarchy " + getName() + " " + retrieveMembers(levelInfos.size() - 1);
	}

	/** The root of the members, above the first level. */
	public static class RootAxisMember extends TransactionalAxisMember {

		private static final long serialVersionUID = 1L;

		protected RootAxisMember(AxisHierarchy hierarchy) {
			super(null, hierarchy.getName(), null, null, hierarchy.levelInfos.size() - 1);
		}
	}
}
