package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.StringDictionary;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.hierarchy.axis.impl.MultiVersionDistributedAxisMember;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionDistributedAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IParentAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This axis hierarchy base merges contributions from several cluster nodes. Each member records,
 * in a bitmap indexed by node address, which nodes hold it as a leaf. The class also tolerates
 * contributors that lack some intermediate levels.
 */
public class DistributedAxisHierarchyBase extends AxisHierarchyBase {

	/** The string used to represent the N/A fake member */
	protected static final String FAKE_MEMBER_STR = "N/A";
	/** The fake member used to target data points with no associated member */
	protected final IAxisMember fakeMember;

	/**
	 * Constructor from an {@link IHierarchyInfo} and a list of levels
	 *
	 * @param hierarchyInfo the hierarchy info
	 * @param levels the levels of the hierarchy axis
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DistributedAxisHierarchyBase(IHierarchyInfo hierarchyInfo, List<? extends ILevelInfo> levels) {
		super(hierarchyInfo, (List) levels);
		ILevelInfo lvl = getLevels().get(0).getLevelInfo();

		Object fakeMemberDiscriminator = lvl.getUnknownMemberDiscriminator();
		// The fake member's discriminator follows a fixed precedence. A level classified ALL
		// always gets "AllMember", and its own unknown-member discriminator is ignored. Otherwise
		// the level's unknown-member discriminator is used, and "N/A" only when that is null.
		fakeMemberDiscriminator = lvl.getClassificationType() == ILevelInfo.ClassificationType.ALL
				? "AllMember"
						: fakeMemberDiscriminator != null ? fakeMemberDiscriminator : FAKE_MEMBER_STR;
		this.fakeMember = new AxisMember(fakeMemberDiscriminator, fakeMemberDiscriminator.toString(), lvl, null);

	}

	/** Private set of contributors. */
	protected final TIntSet contributors = new TIntHashSet();

	/**
	 * Directory providing the ordinal associated with each member of the levels. Contrary to
	 * members in axis hierarchy, the position of members will be kept constant during the lifetime
	 * of each member.
	 */
	protected transient IWritableDictionary<Object>[] levelDictionaries;

	/**
	 * Sets the mapping of this base hierarchy
	 *
	 * @param mapping the mapping
	 */
	public void setHierarchicalMapping(IHierarchicalMapping mapping) {
		List<? extends ILevel> levels = getLevels();
		int numLevels = levels.size();
		int hierOrd = getHierarchyInfo().getOrdinal();
		boolean hasAllMember = mapping.hierarchyHasAll(hierOrd);

		@SuppressWarnings("unchecked")
		IWritableDictionary<Object>[] dics = new IWritableDictionary[numLevels];

		// When the hierarchy has an All level, slot 0 is never filled and stays null. Every later
		// dictionary lookup in this class checks for null because of this, and that check is what
		// skips the All level.
		for (int l = hasAllMember ? 1 : 0; l < numLevels; ++l) {
			int mappingIdx = mapping.getCoordinate(hierOrd, l);

			@SuppressWarnings("unchecked")
			IWritableDictionary<Object> dic =
					(IWritableDictionary<Object>) mapping.getDictionaries()[mappingIdx];

			dics[l] = dic;
		}

		this.levelDictionaries = dics;

		// This must run after levelDictionaries is assigned, because the recursive walk reads that
		// array at each member's depth.
		contributeChildrenToDictionaries(this.rootAxisMember.getUnderlying());

		// The fake member is registered only when level 0 has a dictionary, that is, when the
		// hierarchy has no All level.
		IWritableDictionary<Object> dic = this.levelDictionaries[0];
		if (dic != null)
			dic.map(this.fakeMember.getDiscriminator());
	}

	/**
	 * Contributes all intermediate member values to the members dictionaries, according to the
	 * ordinal of each member position in this hierarchy.
	 *
	 * @param parent the currently inspected member parent
	 */
	protected void contributeChildrenToDictionaries(IAxisMember parent) {
		Iterator<? extends IAxisMember> it = getChildrenIterator(alivePredicate, parent);
		while (it.hasNext()) {
			IAxisMember member = it.next();
			IWritableDictionary<Object> dic = this.levelDictionaries[member.getDepth()];
			if (dic != null)
				dic.map(member.getDiscriminator());
			contributeChildrenToDictionaries(member);
		}

	}

	/**
	 * Checks if the parameter defines levels of current hierarchy, in the same order.
	 *
	 * @param levelsToMerge the levels involved in a future merge operation
	 * @return true if the input levels are compatible with current base levels or not
	 */
	public boolean containsLevels(List<? extends ILevel> levelsToMerge) {
		// some levels are allowed to be missing before the first level to merge.
		int numLevels = this.levels.size();
		int numLevelsToMerge = levelsToMerge.size();

		int l = 0;
		int i = 0;
		while (i < numLevelsToMerge) {
			String levelToMergeName = levelsToMerge.get(i).getName();
			// The base index l is never reset or advanced on a match. The levels to merge must
			// therefore appear in the base in the same order, and base levels may be skipped
			// between them. With base [A,B,C,D], the input [B,D] gives true and [D,B] gives false.
			// An empty input gives true. A repeated name such as [B,B] matches the same base level
			// twice.
			while (true) { // could be done with a map, if performance is impacted.
				if (levelToMergeName.equals(levels.get(l).getName())) {
					i++;
					break;
				}
				l++;
				if (l == numLevels)
					return false;
			}
		}
		return i == numLevelsToMerge;
	}

	/**
	 * Some levels of a base may be missing between two row levels. This method adapts the
	 * contribution to merge in terms of levels to perform the merge: existing members in the
	 * target hierarchy will be constructed from their contribution against "fake" levels in the
	 * target hierarchy.
	 *
	 * @param targetMember the existing hierarchy member
	 * @param toMergeMember the hierarchy contributing to target
	 * @param toMergeChild the contribution honoring the levels of toMergeMember
	 * @param levelInfos the levels of the receiving hierarchy
	 * @param levelInfosPerOrdinal the levels of the receiving hierarchy, indexed by ordinal
	 * @return the adapted contribution honoring the levels of the current hierarchy's base levels
	 * @throws MergeException if a contributed level does not exist in current hierarchy base
	 */
	protected ITransactionalAxisMember adaptToMergeChild(MultiVersionAxisMember targetMember,
			ITransactionalAxisMember toMergeMember, ITransactionalAxisMember toMergeChild,
			Map<String, ILevelInfo> levelInfos, TIntObjectHashMap<ILevelInfo> levelInfosPerOrdinal)
					throws MergeException {

		ILevelInfo toMergeChildLevelInfo = toMergeChild.getLevelInfo();

		ILevelInfo targetChildLevelInfo = levelInfos.get(toMergeChildLevelInfo.getName());

		if (targetChildLevelInfo == null)
			throw new MergeException("[Hierarchy " + toMergeChildLevelInfo.getHierarchyInfo().getName() + "]: Unable to merge member "
					+ toMergeChild + ". Cannot retrieve level " + toMergeChildLevelInfo.getName());

		// The contribution sits directly under the target member, so it is used unchanged.
		if (targetChildLevelInfo.getOrdinal() == targetMember.getUnderlying().getDepth() + 1)
			return toMergeChild;
		else {
			// There is a/some missing level(s) in the receiving hierarchy, and it's an intermediate
			// branch. Create dummies members for the receiving hierarchy using the contribution at
			// the proper level.

			int parentOrdinal = targetMember.getUnderlying().getDepth();
			int targetOrdinal = targetChildLevelInfo.getOrdinal();

			ITransactionalAxisMember parent = toMergeChild;

			// This builds a chain of single-child placeholders from the deepest missing level up
			// to the one just below the target. With a target at depth 1 and a contribution at
			// ordinal 4, members are made for ordinals 3 and then 2. The ordinal-2 member is
			// returned; its only child is the ordinal-3 member, whose only child is the
			// contribution.
			for (int i = targetOrdinal - 1; i > parentOrdinal; --i) {
				parent = createRemoteContributionMember(
						levelInfosPerOrdinal.get(i),
						parent, toMergeChild);
			}

			return parent;
		}
	}

	protected PolymorphicRemoteContributionMember createRemoteContributionMember(
			ILevelInfo targetLevelInfo, ITransactionalAxisMember child,
			ITransactionalAxisMember toMergeChild) throws MergeException {

		boolean hasAll = targetLevelInfo.getClassificationType() == ILevelInfo.ClassificationType.ALL;
		String selectChildName;

		// A placeholder on an ALL level is named "AllMember". Otherwise a "_DATAMEMBER_"
		// contribution gets a placeholder of the same name, and any other contribution gets
		// "EMPTY".
		if (hasAll)
			selectChildName = "AllMember";
		else {
			if (toMergeChild.getDiscriminator().equals("_DATAMEMBER_"))
				selectChildName = "_DATAMEMBER_";
			else
				selectChildName = "EMPTY";
		}

		// The placeholder carries the contribution's contributor count, so every member in the
		// chain reports the same count as the real child.
		return new PolymorphicRemoteContributionMember(selectChildName, targetLevelInfo,
				toMergeChild.getContributorsCount(), child);
	}

	/**
	 * Creates the merger for a delta that will be applied to this base hierarchy
	 *
	 * @param epoch the epoch of the merge
	 * @param memberFactory the member factory
	 * @param toRemove toRemove if the merge is an adder or remover
	 * @param addedMembers the added members
	 * @param removedMembers the removed members
	 * @return the merger
	 */
	protected ADeltaMerger createMerger(IEpoch epoch, MultiVersionAxisMemberFactory memberFactory,
			boolean toRemove, List<IMember> addedMembers, List<IMember> removedMembers) {

		// This is -1 until setCurrentAddressForMerge has been called.
		int p = this.getCurrentAddressForMerge();
		return toRemove
				? new PolymorphicRemoteDeltaRemover(epoch, memberFactory, p, addedMembers,
						removedMembers)
						: new PolymorphicRemoteDeltaAdder(epoch, memberFactory, p, addedMembers,
								removedMembers);
	}

	protected class PolymorphicRemoteDeltaAdder extends DeltaAdder {
		protected final int bitmapPosition;
		protected final Map<String, ILevelInfo> levelInfos;
		protected final TIntObjectHashMap<ILevelInfo> levelInfosPerOrdinal;

		public PolymorphicRemoteDeltaAdder(IEpoch epoch, MultiVersionAxisMemberFactory memberFactory,
				int bitmapPosition, List<IMember> addedMembers, List<IMember> removedMembers) {
			super(epoch, memberFactory, addedMembers, removedMembers);
			this.bitmapPosition = bitmapPosition;
			this.levelInfos = new HashMap<>();
			this.levelInfosPerOrdinal = new TIntObjectHashMap<>();
			for (ILevelInfo info : memberFactory.getLevelInfos()) {
				levelInfos.put(info.getName(), info);
				levelInfosPerOrdinal.put(info.getOrdinal(), info);
			}
		}

		@Override
		protected MultiVersionAxisMember onUnexistingChild(MultiVersionAxisMember targetMember,
				ITransactionalAxisMember toMergeMember, ITransactionalAxisMember toMergeChild) throws MergeException {

			// Map the new child in the dictionary of its level
			if (levelDictionaries != null) {
				// The new child belongs to the level just below its parent. Its discriminator is
				// mapped before super creates the member. This is skipped entirely while
				// setHierarchicalMapping has not yet run.
				int lvlIdx = targetMember.getUnderlying().getDepth() + 1;

				IWritableDictionary<Object> dic = levelDictionaries[lvlIdx];
				if (dic != null)
					dic.map(toMergeChild.getDiscriminator());

			}

			return super.onUnexistingChild(targetMember, toMergeMember, toMergeChild);
		}

		@Override
		protected boolean afterMergingChild(MultiVersionAxisMember targetMember,
				ITransactionalAxisMember toMergeMember, MultiVersionAxisMember targetChild,
				ITransactionalAxisMember toMergeChild, boolean descendantChanged) {
			// Marking the member as an actual member present in the cluster
			contributeLeafInBitmap(targetChild, toMergeChild);
			return super.afterMergingChild(targetMember, toMergeMember, targetChild, toMergeChild,
					descendantChanged);
		}

		/**
		 * Adds the bitmap position to the target child when it is a leaf.
		 */
		protected void contributeLeafInBitmap(MultiVersionAxisMember targetChild,
				ITransactionalAxisMember toMergeChild) {
			// The isLeaf override is used rather than the contribution's own flag. A bit is
			// therefore also set when only the target member, or the base check, considers the
			// child a leaf.
			if (DistributedAxisHierarchyBase.this.isLeaf(toMergeChild, targetChild, epoch.getId())) {
				((MultiVersionDistributedAxisMember) targetChild).addInBitmap(bitmapPosition);
			}
		}

		@Override
		protected boolean mergeChild(MultiVersionAxisMember targetMember,
				ITransactionalAxisMember toMergeMember, ITransactionalAxisMember toMergeChild)
						throws MergeException {
			// Placeholders for missing intermediate levels are inserted before the generic merge,
			// so the base merger always sees depth-contiguous children.
			toMergeChild = adaptToMergeChild(targetMember, toMergeMember, toMergeChild,
					this.levelInfos, this.levelInfosPerOrdinal);
			return super.mergeChild(targetMember, toMergeMember, toMergeChild);
		}
	}


	protected class PolymorphicRemoteDeltaRemover extends DeltaRemover {
		protected final int bitmapPosition;
		protected final Map<String, ILevelInfo> levelInfos;
		protected final TIntObjectHashMap<ILevelInfo> levelInfosPerOrdinal;

		public PolymorphicRemoteDeltaRemover(IEpoch epoch,
				MultiVersionAxisMemberFactory memberFactory, int bitmapPosition,
				List<IMember> addedMembers, List<IMember> removedMembers) {
			super(epoch, addedMembers, removedMembers);
			this.bitmapPosition = bitmapPosition;
			this.levelInfos = new HashMap<>();
			this.levelInfosPerOrdinal = new TIntObjectHashMap<>();

			for (ILevelInfo info : memberFactory.getLevelInfos()) {
				levelInfos.put(info.getName(), info);
				levelInfosPerOrdinal.put(info.getOrdinal(), info);
			}
		}

		@Override
		protected boolean beforeMergingChild(MultiVersionAxisMember targetMember,
				ITransactionalAxisMember toMergeMember, MultiVersionAxisMember targetChild,
				ITransactionalAxisMember toMergeChild) throws MergeException {
			// Compute the Bitmap
			if (toMergeChild.isLeaf())
				((MultiVersionDistributedAxisMember) targetChild).removeFromBitmap(bitmapPosition);

			return super.beforeMergingChild(targetMember, toMergeMember, targetChild, toMergeChild);
		}

		@Override
		protected boolean mergeChild(MultiVersionAxisMember targetMember,
				ITransactionalAxisMember toMergeMember, ITransactionalAxisMember toMergeChild)
						throws MergeException {
			toMergeChild = adaptToMergeChild(targetMember, toMergeMember, toMergeChild,
					this.levelInfos, this.levelInfosPerOrdinal);
			return super.mergeChild(targetMember, toMergeMember, toMergeChild);
		}
	}

	/** Address in the bitmap (distributed context only) */
	protected int currentAddressForMerge = -1;

	/**
	 * @return the identifier of current node in the cluster in the bitmap table
	 */
	protected int getCurrentAddressForMerge() {
		return this.currentAddressForMerge;
	}

	/** In a remote context members in clusters */
	protected StringDictionary membersInCluster = new StringDictionary();

	/**
	 * Merges another base distributed hierarchy into this one.
	 *
	 * @param otherBase the base distributed hierarchy to merge
	 * @param epoch the receiving epoch
	 * @throws MergeException exception
	 */
	public void mergeBase(DistributedAxisHierarchyBase otherBase, IEpoch epoch) throws MergeException {
		// After this call both bases hold the same dictionary instance, so later mappings through
		// either one are visible to both.
		this.membersInCluster = otherBase.getMembersInCluster();
		this.contributors.addAll(otherBase.contributors);
		// Bitmap position -1 is harmless here because this merger never sets bits; bitmaps are
		// copied whole in afterMergingChild instead.
		PolymorphicBaseMerger merger = new PolymorphicBaseMerger(epoch, createMemberFactory(), -1, null, null);
		merger.merge(rootAxisMember, new MemberAdapter(otherBase.rootAxisMember));
	}

	/**
	 * This adapter is a read-only view that lets an existing multi-version member tree serve as a
	 * merge contribution. Only the accessors the merger reads are implemented, and every mutator
	 * throws.
	 */
	protected static class MemberAdapter implements ITransactionalAxisMember {
		private static final long serialVersionUID = 316991714589894193L;

		protected MultiVersionAxisMember underlyingMV;

		protected MemberAdapter(MultiVersionAxisMember m) {
			this.underlyingMV = m;
		}

		public long[] getBitmap() {
			if (underlyingMV instanceof MultiVersionDistributedAxisMember) {
				// The member's own array is returned, not a copy.
				return ((MultiVersionDistributedAxisMember) underlyingMV).bitmap;
			} else {
				return null;
			}
		}

		protected void throwUnsupp() throws UnsupportedOperationException {
			throw new UnsupportedOperationException(underlyingMV.getUnderlying().getName());
		}

		@Override
		public IParentAxisMember getParent() {
			throwUnsupp();
			return null;
		}

		@Override
		public Object[] getObjectPath() {
			throwUnsupp();
			return null;
		}

		@Override
		public int getDepth() {
			return this.underlyingMV.getDepth();
		}

		@Override
		public int getDeepestLevel() {
			// Unlike the other unsupported calls, this one throws QuartetRuntimeException rather
			// than UnsupportedOperationException.
			throw new QuartetRuntimeException();
		}

		public void clear() {
			throwUnsupp();
		}

		public boolean isEmpty() {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean isLeaf() {
			// This always reports non-leaf. Leaf decisions for merged members therefore come from
			// the target member in the isLeaf override.
			return false;
		}

		public void contributeMember(IHierarchy hierarchy, Object[] memberPath, long contributionCount)
				throws ContributionException {
			throwUnsupp();
		}

		public void contribute(IHierarchy hierarchy, IParentAxisMember member, Object[] path,
				boolean contributeCount) {
			throwUnsupp();
		}

		public void contribute(IHierarchy hierarchy, IAxisMember member, boolean incrementCount) {
			throwUnsupp();
		}

		public void merge(IHierarchy baseHierarchy, IHierarchy hierarchyToMerge,
				IParentAxisMember memberToMerge, boolean toRemove, List<IMember> addedMembers,
				List<IMember> removedMembers) throws MergeException {
			throwUnsupp();
		}

		public void mergeMemberValues(IHierarchy baseHierarchy, IHierarchy hierarchyToMerge,
				IParentAxisMember toMergeMember, boolean toRemove) {
			throwUnsupp();
		}

		public void mergeLeafMemberValues(IHierarchy baseHierarchy, IHierarchy hierarchyToMerge,
				IParentAxisMember toMergeMember, boolean toRemove) {
			throwUnsupp();
		}

		@Override
		public Object getDiscriminator() {
			return this.underlyingMV.getUnderlying().getDiscriminator();
		}

		@Override
		public IHierarchyInfo getHierarchyInfo() {
			return this.underlyingMV.getUnderlying().getHierarchyInfo();
		}

		@Override
		public ILevelInfo getLevelInfo() {
			return this.underlyingMV.getUnderlying().getLevelInfo();
		}

		@Override
		public String getName() {
			return this.underlyingMV.getUnderlying().getName();
		}

		@Override
		public Properties getProperties() {
			return this.underlyingMV.getUnderlying().getProperties();
		}

		@Override
		public long getContributorsCount() {
			return this.underlyingMV.contributorsCount;
		}

		@Override
		public Map<Object, ? extends ITransactionalAxisMember> getChildren() {
			return new AbstractMap<Object, ITransactionalAxisMember>() {

				@Override
				public Set<Entry<Object, ITransactionalAxisMember>> entrySet() {
					return new AbstractSet<Map.Entry<Object,ITransactionalAxisMember>>() {

						@Override
						public Iterator<Entry<Object, ITransactionalAxisMember>> iterator() {
							return new Iterator<Map.Entry<Object,ITransactionalAxisMember>>() {

								// Only children alive under alivePredicate are exposed, so deleted
								// members of the other base are not merged.
								protected Iterator<MultiVersionAxisMember> it
								= new AxisHierarchyBase.AEpochFilterIterator<MultiVersionAxisMember>(alivePredicate,
										underlyingMV.getChildren().iterator()) {

									@Override
									protected MultiVersionAxisMember getResult() {
										return next;
									}
								};

								@Override
								public boolean hasNext() {
									return it.hasNext();
								}

								@Override
								public Entry<Object, ITransactionalAxisMember> next() {
									final MultiVersionAxisMember m = it.next();
									return new Map.Entry<Object, ITransactionalAxisMember>() {

										@Override
										public ITransactionalAxisMember setValue(
												ITransactionalAxisMember value) {
											throw new UnsupportedOperationException();
										}

										@Override
										public ITransactionalAxisMember getValue() {
											// Each entry wraps its member in a new adapter, so the
											// recursive merge walks the whole alive subtree.
											return new MemberAdapter(m);
										}

										@Override
										public Object getKey() {
											return m.getUnderlying().getDiscriminator();
										}
									};
								}

								@Override
								public void remove() {
									throwUnsupp();
								}
							};
						}

						@Override
						public int size() {
							// Only iteration is supported. Any caller that asks this view for its
							// size gets an exception.
							throwUnsupp();
							return 1;
						}
					};
				}
			};
		}

		@Override
		public ITransactionalAxisMember retrieveChild(String name) {
			throwUnsupp();
			return null;
		}

		@Override
		public ITransactionalAxisMember clone() {
			throwUnsupp();
			return null;
		}
	}

	protected class PolymorphicBaseMerger extends PolymorphicRemoteDeltaAdder {
		public PolymorphicBaseMerger(IEpoch epoch, MultiVersionAxisMemberFactory memberFactory,
				int bitmapPosition, List<IMember> addedMembers, List<IMember> removedMembers) {
			super(epoch, memberFactory, bitmapPosition, addedMembers, removedMembers);
		}

		@Override
		protected boolean afterMergingChild(MultiVersionAxisMember targetMember,
				ITransactionalAxisMember toMergeMember, MultiVersionAxisMember targetChild,
				ITransactionalAxisMember toMergeChild, boolean descendantChanged) {
			super.afterMergingChild(targetMember, toMergeMember, targetChild, toMergeChild, descendantChanged);
			// The target child takes the other member's bitmap array by reference. A child merged
			// from a non-distributed member ends up with a null bitmap.
			if (toMergeChild instanceof MemberAdapter) {
				((MultiVersionDistributedAxisMember) targetChild).bitmap = ((MemberAdapter) toMergeChild).getBitmap();
			}
			// This always returns false, whatever super reports.
			return false;
		}

		@Override
		protected void contributeLeafInBitmap(MultiVersionAxisMember targetChild,
				ITransactionalAxisMember toMergeChild) {
		}
	}

	/**
	 * Collects the members whose data came from the remote address.
	 *
	 * @param epoch the current epoch used to filter out already deleted members
	 * @param remoteAddress the address of the server in the bitmap table
	 * @return the list of collected members
	 */
	public List<IAxisMember> collectFromAddress(long epoch, int remoteAddress) {
		List<IAxisMember> removedMember = new LinkedList<>();
		collectFromAddress(epoch, remoteAddress, this.rootAxisMember, removedMember);
		return removedMember;
	}

	/**
	 * Collects all members whose data came from the remote address
	 *
	 * @param epoch the current epoch used to filter out already deleted members
	 * @param remoteAddress the address of the server in the bitmap table
	 * @param member the previous touched member in the tree
	 * @param removedMember the list of collected members
	 * @return <tt>true</tt> if some descendants were collected, <tt>false</tt> otherwise
	 */
	protected boolean collectFromAddress(long epoch, int remoteAddress, IMultiVersionAxisMember member,
			List<IAxisMember> removedMember) {
		boolean collectedChildren = false;

		Collection<? extends IMultiVersionDistributedAxisMember> children = member.getChildren();

		for (IMultiVersionDistributedAxisMember child : children) {
			// A member that no longer exists at this epoch is skipped together with its whole
			// subtree.
			if (!child.exists(epoch)) {
				continue;
			}

			// Deal with the leaf members
			if (!collectFromAddress(epoch, remoteAddress, child, removedMember)) {
				if (child.presentInBitmap(remoteAddress)) {
					removedMember.add(child.getUnderlying());
					collectedChildren = true;
				}
			} else {
				collectedChildren = true; // we know we have at least one descendant leaf to change
			}
		}

		return collectedChildren;
	}

	/**
	 * @param positionToAdd the contributor identifier
	 * @return true if the contributor was not previously known in this base.
	 */
	public boolean addToContributors(int positionToAdd) {
		return this.contributors.add(positionToAdd);
	}

	public boolean removeFromContributors(int positionToRemove) {
		return this.contributors.remove(positionToRemove);
	}

	/**
	 * Sets the address in the bitmap used for the next merges.
	 *
	 * @param addressToSet the address
	 */
	public void setCurrentAddressForMerge(int addressToSet) {
		this.currentAddressForMerge = addressToSet;
	}

	/**
	 * @return the members in the cluster
	 */
	public StringDictionary getMembersInCluster() {
		return this.membersInCluster;
	}

	/**
	 * @return the names of the contributors in the cluster
	 */
	@SuppressWarnings("serial")
	public Collection<String> getContributors() {
		final int size = contributors.size();
		final List<String> result = new ArrayList<>(size);

		// The order of the result follows the hash set's iteration order and is not sorted. Each
		// contributor ordinal is translated through membersInCluster.
		contributors.forEach(new TIntProcedure() {

			public boolean execute(int value) {
				result.add(membersInCluster.read(value));
				return true;
			}
		});

		return result;
	}

	/**
	 * Creates the factory to create {@link MultiVersionDistributedAxisMember} in this hierarchy
	 *
	 * @return the member factory
	 */
	public AxisHierarchyBase.MultiVersionAxisMemberFactory createMemberFactory() {
		return new MultiVersionDistributedAxisMemberFactory(this.rootAxisMember, getLevelInfo());
	}

	@Override
	protected boolean isLeaf(ITransactionalAxisMember toMergeMember, MultiVersionAxisMember member, long epoch) {
		// A member counts as a leaf if the base check, the target member at this epoch, or the
		// contribution says so.
		if (super.isLeaf(toMergeMember, member, epoch))
			return true;

		if (member.isLeaf(epoch))
			return true;

		return toMergeMember.isLeaf();
	}

	protected static class PolymorphicRemoteContributionMember implements ITransactionalAxisMember {
		private static final long serialVersionUID = 1L;

		protected final Map<Object, ITransactionalAxisMember> children;
		protected final Object discriminator;
		protected final ILevelInfo levelInfo;
		protected final int depth;
		protected final long count;
		protected final String name;

		public PolymorphicRemoteContributionMember(Object discriminator, ILevelInfo levelInfo,
				long count, ITransactionalAxisMember child) {
			this.discriminator = discriminator;
			this.levelInfo = levelInfo;
			this.count = count;
			this.name = discriminator.toString();
			// Depth is taken from the level ordinal, so the placeholder sits at the level it
			// stands in for.
			this.depth = levelInfo.getOrdinal();
			// Exactly one child is kept, in an immutable map keyed by that child's discriminator.
			this.children = Collections.singletonMap(child.getDiscriminator(), child);
		}

		@Override
		public boolean isLeaf() {
			return false;
		}

		@Override
		public Object getDiscriminator() {
			return this.discriminator;
		}

		@Override
		public int getDepth() {
			return this.depth;
		}

		@Override
		public IHierarchyInfo getHierarchyInfo() {
			return this.levelInfo.getHierarchyInfo();
		}

		@Override
		public ILevelInfo getLevelInfo() {
			return this.levelInfo;
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public long getContributorsCount() {
			return this.count;
		}

		@Override
		public Map<Object, ? extends ITransactionalAxisMember> getChildren() {
			return this.children;
		}

		@Override
		public Properties getProperties() {
			throwUnsupp();
			return null;
		}

		@Override
		public int getDeepestLevel() {
			throwUnsupp();
			return 0;
		}

		@Override
		public Object[] getObjectPath() {
			throwUnsupp();
			return null;
		}

		public boolean isEmpty() {
			throwUnsupp();
			return false;
		}

		@Override
		public IParentAxisMember getParent() {
			throwUnsupp();
			return null;
		}

		@Override
		public ITransactionalAxisMember retrieveChild(String name) {
			throwUnsupp();
			return null;
		}

		public void clear() {
			throwUnsupp();
		}

		public void contributeMember(IHierarchy hierarchy, Object[] memberPath, long contributionCount)
				throws ContributionException {
			throwUnsupp();
		}

		public void contribute(IHierarchy hierarchy, IParentAxisMember member, Object[] path,	boolean contributeCount) {
			throwUnsupp();
		}

		public void contribute(IHierarchy hierarchy, IAxisMember member, boolean incrementCount) {
			throwUnsupp();
		}

		public void merge(IHierarchy baseHierarchy, IHierarchy hierarchyToMerge,
				IParentAxisMember memberToMerge, boolean toRemove, List<IMember> addedMembers,
				List<IMember> removedMembers) throws MergeException {
			throwUnsupp();
		}

		public void mergeMemberValues(IHierarchy baseHierarchy, IHierarchy hierarchyToMerge,
				IParentAxisMember toMergeMember, boolean toRemove) {
			throwUnsupp();
		}

		public void mergeLeafMemberValues(IHierarchy baseHierarchy, IHierarchy hierarchyToMerge,
				IParentAxisMember toMergeMember, boolean toRemove) {
			throwUnsupp();
		}

		@Override
		public PolymorphicRemoteContributionMember clone() {
			throwUnsupp();
			return null;
		}

		protected void throwUnsupp() throws UnsupportedOperationException {
			// The message is the class simple name followed directly by the member name, with no
			// separator.
			throw new UnsupportedOperationException(this.getClass().getSimpleName() + getName());
		}
	}

	public static class MultiVersionDistributedAxisMemberFactory
	extends AxisHierarchyBase.MultiVersionAxisMemberFactory {

		public MultiVersionDistributedAxisMemberFactory(MultiVersionAxisMember rootMember,
				List<ILevelInfo> levelInfos) {
			super(rootMember, levelInfos);
		}

		@Override
		public MultiVersionDistributedAxisMember create(Object discriminator, String name, long epoch, int depth,
				MultiVersionAxisMember parent) {

			// Retrieve the LevelInfo
			ILevelInfo levelInfoToUse = levelInfos.get(depth);

			// Create member
			return new MultiVersionDistributedAxisMember(discriminator, name, epoch, levelInfoToUse,
					parent == rootMember ? null : parent,
							getChildrenComparator(depth),
							levelInfos.size() - 1);
		}

	}
}
