// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;
import com.syvirel.fwk.ordering.IComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * The members of a multi-version axis hierarchy, shared by all its versions: a tree of multi-version members under a
 * root member, one tree depth per level. Each member records the epochs at which it exists, so a version reads the tree
 * through the predicate of its epoch. Deltas are merged into the tree by {@link DeltaAdder adders} and
 * {@link DeltaRemover removers}.
 */
public class AxisHierarchyBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Keeps the members that exist now. */
	protected static final Predicate<IMultiVersionAxisMember> alivePredicate = new EpochPredicate(Long.MAX_VALUE);

	protected final IHierarchyInfo hierarchyInfo;
	protected final List<ILevelInfo> levelInfos;
	protected final List<AxisLevel> levels;
	protected final MultiVersionAxisMember rootAxisMember;
	/** Per level, how many existing members of the level have no existing child. */
	protected final int[] mdxLeafMemberCount;

	public AxisHierarchyBase(IHierarchyInfo hierarchyInfo, List<ILevelInfo> levels) {
		this.hierarchyInfo = hierarchyInfo;
		this.levelInfos = List.copyOf(levels);
		final List<AxisLevel> axisLevels = new ArrayList<>(levels.size());
		for (ILevelInfo info : levels) {
			axisLevels.add(new AxisLevel(info));
		}
		this.levels = Collections.unmodifiableList(axisLevels);
		this.rootAxisMember = new MultiVersionAxisMember(null, hierarchyInfo.getName(), Long.MIN_VALUE, null, null,
				levels.isEmpty() ? null : levels.get(0).getComparator(), levels.size() - 1);
		this.mdxLeafMemberCount = new int[levels.size()];
	}

	public IHierarchyInfo getHierarchyInfo() {
		return hierarchyInfo;
	}

	public String getName() {
		return hierarchyInfo.getName();
	}

	public List<AxisLevel> getLevels() {
		return levels;
	}

	public List<ILevelInfo> getLevelInfo() {
		return levelInfos;
	}

	/** @return the factory of the members of this base */
	public MultiVersionAxisMemberFactory createMemberFactory() {
		return new MultiVersionAxisMemberFactory(rootAxisMember, levelInfos);
	}

	/** @return a new empty collector of members of this hierarchy */
	public IAxisHierarchyCollector asAxisHierarchy() {
		return new AxisHierarchy(hierarchyInfo, levelInfos);
	}

	/** @return a collector holding the given members with their ancestors */
	public AxisHierarchy cloneWithMembers(List<? extends IMember> members) {
		return new AxisHierarchy(hierarchyInfo, levelInfos).cloneWithMembers(members);
	}

	/**
	 * Merges a delta into the members at the epoch.
	 *
	 * @param toRemove whether the delta holds contributions to remove rather than to add
	 * @param addedMembers receives the members that appear, may be null
	 * @param removedMembers receives the members that disappear, may be null
	 */
	public void merge(IEpoch epoch, IAxisHierarchyCollector delta, MultiVersionAxisMemberFactory memberFactory, boolean toRemove,
			List<IMember> addedMembers, List<IMember> removedMembers) throws MergeException {
		createMerger(epoch, memberFactory, toRemove, addedMembers, removedMembers)
				.merge(rootAxisMember, (ITransactionalAxisMember) delta.retrieveMembers(-1).get(0));
	}

	protected ADeltaMerger createMerger(IEpoch epoch, MultiVersionAxisMemberFactory memberFactory, boolean toRemove,
			List<IMember> addedMembers, List<IMember> removedMembers) {
		return toRemove ? new DeltaRemover(epoch, addedMembers, removedMembers) : new DeltaAdder(epoch, memberFactory, addedMembers, removedMembers);
	}

	/** Counts again the leaf members of each level, once a merge is done. */
	public void afterMerge(IEpoch epoch) {
		Arrays.fill(mdxLeafMemberCount, 0);
		countLeaves(rootAxisMember);
	}

	protected void countLeaves(MultiVersionAxisMember member) {
		for (MultiVersionAxisMember child : member.children.values()) {
			if (alivePredicate.test(child)) {
				if (child.isLeaf(Long.MAX_VALUE)) {
					mdxLeafMemberCount[child.getDepth()]++;
				} else {
					countLeaves(child);
				}
			}
		}
	}

	/** @return whether the merged member is a member of the deepest level */
	protected boolean isLeaf(ITransactionalAxisMember toMergeMember, MultiVersionAxisMember member, long epoch) {
		return member.getDepth() == levels.size() - 1;
	}

	/** @return the multi-version member a member of this base belongs to, or null */
	protected static MultiVersionAxisMember owner(IAxisMember member) {
		return member instanceof MultiVersionAxisMember.Underlying ? ((MultiVersionAxisMember.Underlying) member).getOwner() : null;
	}

	public Iterator<? extends IAxisMember> getChildrenIterator(Predicate<? super IMultiVersionAxisMember> predicate, IAxisMember parent) {
		final MultiVersionAxisMember owner = owner(parent);
		if (owner == null) {
			return Collections.emptyIterator();
		}
		return new AEpochFilterIterator<IAxisMember>(predicate, owner.children.values().iterator()) {

			@Override
			protected IAxisMember getResult() {
				return next.getUnderlying();
			}
		};
	}

	public List<? extends IAxisMember> getChildren(Predicate<? super IMultiVersionAxisMember> predicate, IAxisMember parent) {
		final List<IAxisMember> children = new ArrayList<>();
		getChildrenIterator(predicate, parent).forEachRemaining(children::add);
		return children;
	}

	public int estimateChildren(Predicate<? super IMultiVersionAxisMember> predicate, IAxisMember parent) {
		return getChildren(predicate, parent).size();
	}

	public IAxisMember getChild(Predicate<? super IMultiVersionAxisMember> predicate, IAxisMember parent, Object discriminator) {
		final MultiVersionAxisMember owner = owner(parent);
		final MultiVersionAxisMember child = owner == null ? null : owner.getChild(discriminator);
		return child != null && predicate.test(child) ? child.getUnderlying() : null;
	}

	public IAxisMember retrieveChild(Predicate<? super IMultiVersionAxisMember> predicate, IAxisMember parent, String name) {
		for (IAxisMember child : getChildren(predicate, parent)) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	/** @param depth the depth of the members, -1 for the root member alone */
	public List<? extends IAxisMember> retrieveMembers(Predicate<? super IMultiVersionAxisMember> predicate, int depth) {
		List<IAxisMember> members = Collections.singletonList(rootAxisMember.getUnderlying());
		for (int d = 0; d <= depth; ++d) {
			final List<IAxisMember> children = new ArrayList<>();
			for (IAxisMember m : members) {
				getChildrenIterator(predicate, m).forEachRemaining(children::add);
			}
			members = children;
		}
		return members;
	}

	/** @param path discriminators from the first level: each is null for any member, a collection of discriminators, or one */
	public List<? extends IAxisMember> retrieveMembers(Predicate<? super IMultiVersionAxisMember> predicate, Object[] path) {
		List<IAxisMember> members = Collections.singletonList(rootAxisMember.getUnderlying());
		for (Object element : path) {
			final List<IAxisMember> children = new ArrayList<>();
			for (IAxisMember m : members) {
				final Iterator<? extends IAxisMember> it = getChildrenIterator(predicate, m);
				while (it.hasNext()) {
					final IAxisMember child = it.next();
					if (element == null || (element instanceof Collection ? ((Collection<?>) element).contains(child.getDiscriminator())
							: element.equals(child.getDiscriminator()))) {
						children.add(child);
					}
				}
			}
			members = children;
		}
		return members;
	}

	/** @param path member names from the first level, null for any member */
	public List<? extends IAxisMember> retrieveMembers(Predicate<? super IMultiVersionAxisMember> predicate, String[] path) {
		List<IAxisMember> members = Collections.singletonList(rootAxisMember.getUnderlying());
		for (String name : path) {
			final List<IAxisMember> children = new ArrayList<>();
			for (IAxisMember m : members) {
				final Iterator<? extends IAxisMember> it = getChildrenIterator(predicate, m);
				while (it.hasNext()) {
					final IAxisMember child = it.next();
					if (name == null || name.equals(child.getName())) {
						children.add(child);
					}
				}
			}
			members = children;
		}
		return members;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getName() + ", levels=" + levels + "]";
	}

	/** Keeps the members that exist at an epoch. */
	public static class EpochPredicate implements Predicate<IMultiVersionAxisMember>, Serializable {

		private static final long serialVersionUID = 1L;

		protected final long epoch;

		public EpochPredicate(long epoch) {
			this.epoch = epoch;
		}

		@Override
		public boolean test(IMultiVersionAxisMember member) {
			return member.exists(epoch);
		}
	}

	/** Iterates over the multi-version members that pass a predicate; {@link #getResult()} gives what is returned for {@link #next}. */
	public abstract static class AEpochFilterIterator<T> implements Iterator<T> {

		protected final Predicate<? super IMultiVersionAxisMember> predicate;
		protected final Iterator<? extends IMultiVersionAxisMember> members;
		/** The next member that passes the predicate, null at the end */
		protected MultiVersionAxisMember next;

		public AEpochFilterIterator(Predicate<? super IMultiVersionAxisMember> predicate, Iterator<? extends IMultiVersionAxisMember> members) {
			this.predicate = predicate;
			this.members = members;
			advance();
		}

		protected abstract T getResult();

		protected void advance() {
			next = null;
			while (members.hasNext()) {
				final IMultiVersionAxisMember m = members.next();
				if (predicate.test(m)) {
					next = (MultiVersionAxisMember) m;
					return;
				}
			}
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public T next() {
			if (next == null) {
				throw new NoSuchElementException();
			}
			final T result = getResult();
			advance();
			return result;
		}
	}

	/** Creates the multi-version members of a base, on the levels of the base. */
	public static class MultiVersionAxisMemberFactory implements Serializable {

		private static final long serialVersionUID = 1L;

		protected final MultiVersionAxisMember rootMember;
		protected final List<ILevelInfo> levelInfos;

		public MultiVersionAxisMemberFactory(MultiVersionAxisMember rootMember, List<ILevelInfo> levelInfos) {
			this.rootMember = rootMember;
			this.levelInfos = levelInfos;
		}

		/** @param depth the ordinal of the level of the new member */
		public MultiVersionAxisMember create(Object discriminator, String name, long epoch, int depth, MultiVersionAxisMember parent) {
			return new MultiVersionAxisMember(discriminator, name, epoch, levelInfos.get(depth), parent == rootMember ? null : parent,
					getChildrenComparator(depth), levelInfos.size() - 1);
		}

		/** @return the order of the children of a member of the level at that depth, null for the deepest level */
		public IComparator<Object> getChildrenComparator(int depth) {
			return depth + 1 < levelInfos.size() ? levelInfos.get(depth + 1).getComparator() : null;
		}

		public List<ILevelInfo> getLevelInfos() {
			return levelInfos;
		}
	}

	/** Merges the children of a delta member into the children of a member of this base, recursively. */
	public abstract class ADeltaMerger {

		protected final IEpoch epoch;
		protected final List<IMember> addedMembers;
		protected final List<IMember> removedMembers;

		protected ADeltaMerger(IEpoch epoch, List<IMember> addedMembers, List<IMember> removedMembers) {
			this.epoch = epoch;
			this.addedMembers = addedMembers;
			this.removedMembers = removedMembers;
		}

		/** @return whether members appeared or disappeared below the target */
		public boolean merge(MultiVersionAxisMember targetMember, ITransactionalAxisMember toMergeMember) throws MergeException {
			boolean changed = false;
			for (ITransactionalAxisMember toMergeChild : toMergeMember.getChildren().values()) {
				changed |= mergeChild(targetMember, toMergeMember, toMergeChild);
			}
			return changed;
		}

		protected abstract boolean mergeChild(MultiVersionAxisMember targetMember, ITransactionalAxisMember toMergeMember,
				ITransactionalAxisMember toMergeChild) throws MergeException;

		/** @return whether the child is merged */
		protected boolean beforeMergingChild(MultiVersionAxisMember targetMember, ITransactionalAxisMember toMergeMember,
				MultiVersionAxisMember targetChild, ITransactionalAxisMember toMergeChild) throws MergeException {
			return true;
		}

		/** @return whether members appeared or disappeared at or below the target child */
		protected boolean afterMergingChild(MultiVersionAxisMember targetMember, ITransactionalAxisMember toMergeMember,
				MultiVersionAxisMember targetChild, ITransactionalAxisMember toMergeChild, boolean descendantChanged) {
			return descendantChanged;
		}
	}

	/** Adds the members of a delta and their contributor counts; creates the members that do not exist. */
	public class DeltaAdder extends ADeltaMerger {

		protected final MultiVersionAxisMemberFactory memberFactory;

		public DeltaAdder(IEpoch epoch, MultiVersionAxisMemberFactory memberFactory, List<IMember> addedMembers, List<IMember> removedMembers) {
			super(epoch, addedMembers, removedMembers);
			this.memberFactory = memberFactory;
		}

		@Override
		protected boolean mergeChild(MultiVersionAxisMember targetMember, ITransactionalAxisMember toMergeMember,
				ITransactionalAxisMember toMergeChild) throws MergeException {
			MultiVersionAxisMember targetChild = targetMember.getChild(toMergeChild.getDiscriminator());
			boolean changed = false;
			if (targetChild == null) {
				targetChild = onUnexistingChild(targetMember, toMergeMember, toMergeChild);
				changed = true;
			} else if (!targetChild.exists(epoch.getId())) {
				targetChild.setExists(epoch.getId(), true);
				targetChild.contributorsCount = 0;
				if (addedMembers != null) {
					addedMembers.add(targetChild.getUnderlying());
				}
				changed = true;
			}
			if (!beforeMergingChild(targetMember, toMergeMember, targetChild, toMergeChild)) {
				return changed;
			}
			targetChild.contributorsCount += toMergeChild.getContributorsCount();
			changed |= merge(targetChild, toMergeChild);
			return afterMergingChild(targetMember, toMergeMember, targetChild, toMergeChild, changed);
		}

		/** Creates the child of the target member that matches the delta child. */
		protected MultiVersionAxisMember onUnexistingChild(MultiVersionAxisMember targetMember, ITransactionalAxisMember toMergeMember,
				ITransactionalAxisMember toMergeChild) throws MergeException {
			final int depth = targetMember.getDepth() + 1;
			if (depth >= memberFactory.getLevelInfos().size()) {
				throw new MergeException("[Hierarchy " + getName() + "]: member " + toMergeChild + " is below the deepest level");
			}
			final MultiVersionAxisMember child = memberFactory.create(toMergeChild.getDiscriminator(), toMergeChild.getName(), epoch.getId(), depth,
					targetMember);
			targetMember.addChild(child);
			if (addedMembers != null) {
				addedMembers.add(child.getUnderlying());
			}
			return child;
		}
	}

	/** Removes the contributor counts of a delta; a member whose count drops to zero and has no child disappears. */
	public class DeltaRemover extends ADeltaMerger {

		public DeltaRemover(IEpoch epoch, List<IMember> addedMembers, List<IMember> removedMembers) {
			super(epoch, addedMembers, removedMembers);
		}

		@Override
		protected boolean mergeChild(MultiVersionAxisMember targetMember, ITransactionalAxisMember toMergeMember,
				ITransactionalAxisMember toMergeChild) throws MergeException {
			final MultiVersionAxisMember targetChild = targetMember.getChild(toMergeChild.getDiscriminator());
			if (targetChild == null || !targetChild.exists(epoch.getId())
					|| !beforeMergingChild(targetMember, toMergeMember, targetChild, toMergeChild)) {
				return false;
			}
			boolean changed = merge(targetChild, toMergeChild);
			targetChild.contributorsCount -= toMergeChild.getContributorsCount();
			if (targetChild.contributorsCount <= 0 && targetChild.isLeaf(epoch.getId())) {
				targetChild.contributorsCount = 0;
				targetChild.setExists(epoch.getId(), false);
				if (removedMembers != null) {
					removedMembers.add(targetChild.getUnderlying());
				}
				changed = true;
			}
			return afterMergingChild(targetMember, toMergeMember, targetChild, toMergeChild, changed);
		}
	}
}
