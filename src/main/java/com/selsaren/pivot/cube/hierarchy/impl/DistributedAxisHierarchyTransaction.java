package com.selsaren.pivot.cube.hierarchy.impl;

import com.selsaren.dic.impl.StringDictionary;
import com.selsaren.distribution.IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.dimension.impl.MultiVersionDistributedDimension;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.pivot.hierarchy.IDistributedAxisHierarchyTransaction;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisHierarchyBase;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisLevel;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.DistributedAxisHierarchyBase;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.definitions.impl.Field;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;
import gnu.trove.procedure.TIntProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * {@link IDistributedAxisHierarchyTransaction Transaction} for {@link DistributedAxisHierarchyBase}.
 *
 * @see IDistributedAxisHierarchyTransaction
 *
 *
 */
public class DistributedAxisHierarchyTransaction implements IDistributedAxisHierarchyTransaction {

	/** Class' logger */
	private static final Logger DIST_LOGGER = MessagesDistribution.getLogger(DistributedAxisHierarchyTransaction.class);

	/** Hierarchy for which this transaction is (= we must merge into) */
	protected DistributedAxisHierarchyBase base;
	/** Final delta collector representing contributions to add */
	protected IAxisHierarchyCollector addedDelta;
	/** Final delta collector representing contributions to remove */
	protected IAxisHierarchyCollector removedDelta;
	/**
	 * Final delta collector containing the members removed from this hierarchy during the commit.
	 */
	protected IAxisHierarchyCollector removedAxisHierarchyCollector;
	/**
	 * Indicate if it is necessary to create a collector in
	 * {@link #getRemovedDeltaWithRemovedMembers} representing the members removed during the commit.
	 */
	protected boolean contributeRemovalsIntoCollector;

	/**
	 * Temporary delta collectors of added contributions, one per call to setTransactionData.
	 */
	protected List<IAxisHierarchyCollector> tmpAddedDelta;
	/**
	 * Temporary delta collectors of removed contributions, one per call to setTransactionData.
	 */
	protected List<IAxisHierarchyCollector> tmpRemovedDelta;

	/** Members added to this hierarchy (including its levels) in the current transaction */
	protected List<IMember> addedMembers;
	/** Members removed to this hierarchy (including its levels) in the current transaction */
	protected List<IMember> removedMembers;

	/** Object member factory used when merging members into the final contributed instance */
	protected AxisHierarchyBase.MultiVersionAxisMemberFactory memberFactory;

	/**
	 * Dictionary mapping the remote addresses of the cluster members to their internal ids.
	 */
	protected final StringDictionary membersInCluster;

	/**
	 * Remote addresses for the current transaction.
	 */
	protected TIntList remoteAddresses = null;

	/**
	 * Whether this transaction removes the members contributed by its remote addresses.
	 */
	protected boolean removeMember = false;

	/**
	 * Save the member collector per address.
	 */
	protected TIntObjectMap<IAxisHierarchyCollector> collectorsPerAddress = null;
	/**
	 * Identifier of the {@link ActivePivot} at the origin of this transaction.
	 */
	protected String remotePivotId;
	/**
	 * A new folder to apply.
	 */
	protected String newFolder = null;
	/**
	 * A new visibility to apply.
	 * <p>
	 * It will be changed to <code>true</code> if some previously hidden contribution appeared in this hierarchy.
	 */
	protected Boolean newVisibility = null;

	/**
	 * Type of this transaction
	 * <p>
	 * Updated within {@link #setTransactionData}.
	 */
	protected DistributedActivePivotTransactionInfoType type;

	/**
	 * Constructor.
	 *
	 * @param base underlying distributed hierarchy
	 * @see DistributedAxisHierarchyBase
	 */
	public DistributedAxisHierarchyTransaction(DistributedAxisHierarchyBase base) {
		this.setBase(base);
		this.membersInCluster = base.getMembersInCluster();
	}

	/**
	 * Sets the {@link DistributedAxisHierarchyBase base} hierarchy of this transaction.
	 *
	 * @param newBase new base hierarchy of this transaction
	 */
	public void setBase(DistributedAxisHierarchyBase newBase) {
		this.base = newBase;
		this.memberFactory = newBase.createMemberFactory();
	}

	/**
	 * Gets some input {@link String addresses} to check and set to this current transaction through the
	 * {@link #remoteAddresses} array.
	 */
	protected void setAddresses(Set<String> addresses) {
		MultiVersionDistributedDimension.checkSetAddresses(this.remoteAddresses, this.membersInCluster, type, addresses);
		this.remoteAddresses = new TIntArrayList();
		for (String address : addresses) {
			int intAddress = this.membersInCluster.map(address);
			this.remoteAddresses.add(intAddress);

			// Associate the contributor id to the address
			this.getBase().addToContributors(intAddress);
		}
	}

	public DistributedAxisHierarchyBase getBase() { return base; }

	@Override
	public void setTransactionData(
			DistributedActivePivotTransactionInfoType infoTypes,
			IHierarchy contributions,
			IHierarchy removals,
			String remoteAddress,
			String remotePivotId,
			boolean collectRemovedMembers,
			Properties properties) {
		this.contributeRemovalsIntoCollector = collectRemovedMembers;
		this.type = infoTypes;
		// REMOTE transactions never change the folder or visibility.
		if(contributions != null && infoTypes != DistributedActivePivotTransactionInfoType.REMOTE) {
			String remoteFolder = contributions.getHierarchyInfo().getFolder();
			String currentFolder = base.getHierarchyInfo().getFolder();
			// Folder resolution: a missing folder takes the other side's. When both are set and
			// differ, the lexicographically smaller one wins, so every node settles on the same
			// folder whatever the contribution order.
			if(currentFolder == null && remoteFolder != null) {
				newFolder = remoteFolder;
			} else if(currentFolder != null && remoteFolder == null) {
				// A non-null newFolder, even one equal to the current folder, makes prepareCommit
				// rebuild the base.
				newFolder = currentFolder;
			} else if(currentFolder != null && remoteFolder != null
					&& !currentFolder.equals(remoteFolder)
					&& currentFolder.compareTo(remoteFolder) > 0) {
				newFolder = remoteFolder;
			}
			// Visibility can only be switched on here, never off.
			if(!base.getHierarchyInfo().isVisible() && contributions.getHierarchyInfo().isVisible()) {
				newVisibility = true;
			}
		}

		// Each call replaces remoteAddresses with the single given address and registers it as a
		// contributor.
		setAddresses(Collections.singleton(remoteAddress));
		// The added and removed lists get one entry per call, at the same index, and entries may
		// be null. doCommit pairs them by index.
		this.tmpAddedDelta = this.tmpAddedDelta == null ? new ArrayList<>() : this.tmpAddedDelta;
		this.tmpAddedDelta.add((IAxisHierarchyCollector) contributions);

		this.tmpRemovedDelta = this.tmpRemovedDelta == null ? new ArrayList<>() : this.tmpRemovedDelta;
		this.tmpRemovedDelta.add((IAxisHierarchyCollector) removals);

		this.remotePivotId = remotePivotId;

	}

	public void prepareCommit(final IEpoch epoch) {
		try {
			if (this.tmpAddedDelta != null) {
				// addedDelta is null when every entry is null. With one non-null entry, it is that
				// caller's collector itself, not a copy.
				this.addedDelta = mergeTmpCollector(this.tmpAddedDelta);
			}
			if (this.tmpRemovedDelta != null) {
				this.removedDelta = mergeTmpCollector(this.tmpRemovedDelta);
			}
		} catch (MergeException e) {
			throw new QuartetRuntimeException(e);
		}
		if(type != DistributedActivePivotTransactionInfoType.REMOTE) {
			List<? extends ILevel> levelsToMerge = null;
			// Levels are merged only when the added delta holds a level the base does not have.
			if(addedDelta != null && !getBase().containsLevels(addedDelta.getLevels())) {
				levelsToMerge = new ArrayList<>(addedDelta.getLevels());
			}
			if(levelsToMerge != null || newFolder != null) {
				List<? extends ILevel> polymorphicLevels = getBase().getLevels();
				// Only levels present on both sides are compared. A type or comparator mismatch is
				// logged and the merge goes on.
				for(ILevel addedLevel : addedDelta.getLevels()) {
					int levelIndex = 0;
					while(levelIndex < polymorphicLevels.size()
							&& !addedLevel.getName().equals(polymorphicLevels.get(levelIndex).getName())) {
						levelIndex++;
					}
					if(levelIndex >= polymorphicLevels.size()) {
						continue;
					}
					final ILevel polymorphicLevel = polymorphicLevels.get(levelIndex);
					if(!(polymorphicLevel.getType().equals(addedLevel.getType()))) {
						DIST_LOGGER.warning(
								MessageUtil.formMessage(
										"activepivot-distribution",
										"WARN_INCOMPATIBLE_LEVEL_TYPE",
										addedLevel.getHierarchyInfo().getDimensionInfo().getName(),
										addedLevel.getHierarchyInfo().getName(),
										addedLevel.getName()));
					}
					if(!(polymorphicLevel.getLevelInfo().getComparator().equals(addedLevel.getLevelInfo().getComparator()))) {
						DIST_LOGGER.warning(
								MessageUtil.formMessage(
										"activepivot-distribution",
										"WARN_INCOMPATIBLE_LEVEL_COMPARATOR",
										addedLevel.getHierarchyInfo().getDimensionInfo().getName(),
										addedLevel.getHierarchyInfo().getName(),
										addedLevel.getName()));
					}
				}

				// levelsToMerge may be null here, in which case the new base keeps the current
				// levels and only folder or visibility change.
				final BaseTransformer newBaseBuilder = new BaseTransformer(
						getBase(),
						(List)levelsToMerge,
						null,
						this.newFolder,
						this.newVisibility,
						epoch);
				try {
					// setBase also recreates the member factory, so the merges in commit use the
					// factory of the rebuilt base.
					setBase(newBaseBuilder.buildNewBase());
				} catch (MergeException e) {
					throw new QuartetRuntimeException(
							"Unable to update the base during transaction for hierarchy " + getBase(),
							e);
				}
			}
		}
		// This runs after any base replacement, so removed contributions are collected from the
		// base that commit will merge into.
		doPrepareCommit(epoch);
	}

	/**
	 * Merges collectors in temporary List in one.
	 *
	 * @throws MergeException in case of merge failure
	 */
	public static IAxisHierarchyCollector mergeTmpCollector(List<IAxisHierarchyCollector> tmpDelta) throws MergeException {
		IAxisHierarchyCollector collector = null;
		boolean firstMerge = true;
		for (int i = 0; i < tmpDelta.size(); i++) {
			IAxisHierarchyCollector delta = tmpDelta.get(i);
			if (delta != null) {
				if (collector == null) {
					collector = delta;
				} else {
					if (firstMerge) {
						// Copy the first collector into a new one so that the given deltas are not modified
						IAxisHierarchyCollector previousCollector = collector;
						// The new collector takes the hierarchy and level info of the second
						// non-null delta.
						collector = new AxisHierarchy(delta.getHierarchyInfo(), HierarchiesUtil.getLevelInfo(delta));
						collector.merge(previousCollector);
						firstMerge = false;
					}
					collector.merge(delta);
				}
			}
		}
		return collector;
	}

	/** @return a new empty {@link IAxisHierarchyCollector collector} for this hierarchy */
	protected IAxisHierarchyCollector createAxisHierarchyCollector() {
		return getBase().asAxisHierarchy();
	}

	/**
	 * Completes {@link #prepareCommit}: when members are removed, collects the members contributed by
	 * each removed address.
	 */
	protected void doPrepareCommit(final IEpoch epoch) {
		if (this.removeMember) {
			/*
			 * Retrieve the members contributed by each removed address so that their contribution can be
			 * reversed.
			 */
			final TIntObjectMap<IAxisHierarchyCollector> partialContributions = collectorsPerAddress;
			getRemoteAddresses().forEach(new TIntProcedure() {
				public boolean execute(int address) {
					// A collector is stored for every address, even one with no members, so commit
					// visits each address once.
					IAxisHierarchyCollector partialCollector = createAxisHierarchyCollector();
					partialContributions.put(address, partialCollector);

					// Get the contribution for the remote address from the underlying base
					List<IAxisMember> partialMembersToRemove = getBase().collectFromAddress(
							epoch.getId(), address);
					if (!partialMembersToRemove.isEmpty()) {
						partialCollector.contributeMembers(true, partialMembersToRemove);
					}
					// The address stops being a contributor before commit runs.
					getBase().removeFromContributors(address);
					return true;
				}
			});
		}
	}

	public void commit(final IEpoch epoch) {
		try {
			// These lists can be updated during addedDelta & removedDelta merges:
			this.addedMembers = new ArrayList<>();
			this.removedMembers = new ArrayList<>();

			if(this.removeMember) {
				this.collectorsPerAddress.forEachEntry(new TIntObjectProcedure<IAxisHierarchyCollector>() {
					@Override
					public boolean execute(int address, IAxisHierarchyCollector partialCollector) {
						try {
							// Do the partial contribution removal
							doCommit(epoch, address, null, Collections.singletonList(partialCollector));
							return true;
						} catch (MergeException e) {
							IHierarchyInfo hInfo = getBase().getHierarchyInfo();
							throw new QuartetRuntimeException(
									MessageUtil.formMessage(
											"activepivot-distribution",
											"EXC_COMMIT_TRANSACTION",
											hInfo.getDimensionInfo().getName(),
											hInfo.getName(),
											epoch),
									e);
						}
					}
				});

				// Remember the removed contributions from the store
				this.removedAxisHierarchyCollector = contributeMembersInCollector();
			} else if (getRemoteAddresses() != null || this.addedDelta != null || this.removedDelta != null) {
				// Only the first address is used. setTransactionData binds exactly one.
				int remoteAddress = getRemoteAddresses().get(0);
				// The per-call lists are committed rather than the merged addedDelta and
				// removedDelta, which serve only reporting and willSchemaChange.
				doCommit(epoch, remoteAddress, this.tmpAddedDelta, this.tmpRemovedDelta);

				if (this.contributeRemovalsIntoCollector) {
					// Remember the removed contributions from the store
					this.removedAxisHierarchyCollector = contributeMembersInCollector();
				}
			}
		} catch (MergeException ex) {
			IHierarchyInfo hInfo = getBase().getHierarchyInfo();
			throw new QuartetRuntimeException(
					MessageUtil.formMessage(
							"activepivot-distribution",
							"EXC_COMMIT_TRANSACTION",
							hInfo.getDimensionInfo().getName(),
							hInfo.getName(),
							epoch),
					ex);
		}
	}

	/**
	 * Creates a {@link IAxisHierarchyCollector} from the members removed during the commit.
	 *
	 * @return the hierarchy collector with the removed members, or <code>null</code> if no member
	 *          was removed.
	 */
	protected IAxisHierarchyCollector contributeMembersInCollector() {
		// Returns null when nothing was removed, so callers must handle a missing collector.
		if(this.removedMembers != null && !this.removedMembers.isEmpty()) {
			IAxisHierarchyCollector collector = createAxisHierarchyCollector();
			List temp = this.removedMembers;
			collector.contributeMembers(true, temp);
			return collector;
		} else {
			return null;
		}
	}

	/**
	 * @param epoch epoch of the commit
	 * @param remoteAddress internal id of the address the deltas come from
	 * @param addedDeltas list of delta collectors aggregating multiple contributions at each level
	 * @param removedDeltas list of delta collectors of the contributions to remove
	 * @throws MergeException in case of merge failure
	 */
	protected void doCommit(
			IEpoch epoch,
			int remoteAddress,
			List<IAxisHierarchyCollector> addedDeltas,
			List<IAxisHierarchyCollector> removedDeltas)
					throws MergeException {
		assert addedDeltas == null || addedDeltas.size() == removedDeltas.size();

		// The address must be set before merging so that merged members are attributed to it.
		getBase().setCurrentAddressForMerge(remoteAddress);

		// n follows the added list when present, else the removed list, else 0.
		int n = addedDeltas != null ? addedDeltas.size() : removedDeltas != null ? removedDeltas.size() : 0;
		for(int i = 0; i < n; i += 1) {
			IAxisHierarchyCollector ad = addedDeltas != null ? addedDeltas.get(i) : null;
			IAxisHierarchyCollector rd = removedDeltas != null ? removedDeltas.get(i) : null;

			if (ad != null) {
				// Within a pair, additions are merged before removals, and afterMerge runs once
				// per pair.
				getBase().merge(epoch, ad, this.memberFactory, false, this.addedMembers, this.removedMembers);
			}
			if (rd != null) {
				getBase().merge(epoch, rd, this.memberFactory, true, this.addedMembers, this.removedMembers);
			}
			getBase().afterMerge(epoch);
		}
	}

	public void rollback() {
		// Cleanup
		this.addedDelta = null;
		this.removedDelta = null;
		this.addedMembers = null;
		this.removedMembers = null;
		this.remoteAddresses = null;
		this.removeMember = false;
		this.contributeRemovalsIntoCollector = false;
	}

	/**
	 * Indicate to the hierarchy transaction, a purge or expiry member event, it will clear all
	 * members contributed by the given addresses.
	 *
	 * @param addresses A set of the address member concerned by the member removal.
	 */
	@Override
	public void removeMembers(Set<String> addresses) {
		this.removeMember = true;
		// Purges and expiries always record the removed members for
		// getRemovedDeltaWithRemovedMembers.
		this.contributeRemovalsIntoCollector = this.removeMember;

		setAddresses(addresses);

		// Empty collector for the removed delta
		this.removedDelta = createAxisHierarchyCollector();
		this.collectorsPerAddress = createMultipleCollectorsForRemoveMember(addresses.size());
	}

	/**
	 * Initialize a multiple collectors for removeMember attribute of the distributed transaction.
	 * Override this method if the hierarchyCollector is not an {@link IAxisHierarchyCollector}
	 * implementation.
	 *
	 * @param numCollectors number of collectors to create (usually one per contributor)
	 * @return a map that will hold the collector of each address for removeMember entries.
	 */
	protected TIntObjectMap<IAxisHierarchyCollector> createMultipleCollectorsForRemoveMember(int numCollectors) {
		return new TIntObjectHashMap<>(numCollectors);
	}

	public boolean isEmpty() {
		// Empty until setTransactionData or removeMembers has bound at least one address.
		return this.remoteAddresses == null;
	}

	@Override
	public IAxisHierarchyCollector getRemovedDeltaWithRemovedMembers() {
		return this.removedAxisHierarchyCollector;
	}

	@Override
	public IAxisHierarchyCollector getAddedDelta() {
		return this.addedDelta;
	}

	@Override
	public IAxisHierarchyCollector getRemovedDelta() {
		return this.removedDelta;
	}

	@Override
	public List<? extends IMember> getAddedMembers() {
		return this.addedMembers;
	}

	@Override
	public List<? extends IMember> getRemovedMembers() {
		return this.removedMembers;
	}

	@Override
	public boolean willSchemaChange() {
		if(this.addedDelta != null) {
			// Only new levels count as a schema change; folder or visibility changes do not.
			return !getBase().containsLevels(this.addedDelta.getLevels());
		}
		return false;
	}

	/** @return the remote addresses of this transaction */
	public TIntList getRemoteAddresses() {
		return remoteAddresses;
	}

	/**
	 * {@link IAxisHierarchy} builder specific to the {@link DistributedAxisHierarchyBase} class.
	 * <p>
	 * Used during update (hierarchy folder and visibility) or schema change (new levels).
	 *
	 */
	public static class BaseTransformer {

		/** The current {@link DistributedAxisHierarchyBase base} hierarchy. */
		protected final DistributedAxisHierarchyBase currentBase;
		/** The levels to merge into the new distributed base hierarchy. */
		protected final List<? extends ILevel> levelsToMerge;
		/**
		 * The new dimension info owner of the new distributed base hierarchy.
		 */
		protected final IDimensionInfo newDimensionInfo;
		/** {@link IEpoch} to use for the creation of the new distributed hierarchy. */
		protected IEpoch epoch;
		/**
		 * The new hierarchy folder name.
		 */
		protected String newFolder;
		/**
		 * The new hierarchy visibility flag.
		 */
		protected Boolean newVisibility;

		/**
		 * Unique constructor.
		 *
		 * @param currentBase the AxisHierarchy base to replace
		 * @param levelsToMerge the levels to add to the new base
		 * @param newDimensionInfo the new dimension of the resulting base after the merge. May be null if the
		 *          dimension has not been changed.
		 * @param newFolder the new folder, or null to keep the current one
		 * @param newVisibility the new visibility, or null to keep the current one
		 * @param epoch the {@link IEpoch} to use during the merge base operation.
		 */
		public BaseTransformer(
				DistributedAxisHierarchyBase currentBase,
				List<? extends AxisLevel> levelsToMerge,
				IDimensionInfo newDimensionInfo,
				String newFolder,
				Boolean newVisibility,
				IEpoch epoch) {
			this.currentBase = currentBase;
			this.levelsToMerge = levelsToMerge;
			this.newDimensionInfo = newDimensionInfo;
			this.newFolder = newFolder;
			this.epoch = epoch;
			this.newVisibility = newVisibility;
		}

		/**
		 * Performs the transformation on the current {@link DistributedAxisHierarchyBase#getHierarchyInfo}: replaces
		 * levels definitions and rebuilds the hierarchy.
		 *
		 * @return new hierarchy base after the specified level info were added
		 */
		public DistributedAxisHierarchyBase buildNewBase() throws MergeException {
			IHierarchyInfo newHierarchyInfo = buildNewHierarchyInfo();
			List<ILevelInfo> newLevels = buildMergedLevels(newHierarchyInfo);
			// The new base starts from the rebuilt info and levels, then takes over the current
			// base's content at the epoch.
			DistributedAxisHierarchyBase newBase = new DistributedAxisHierarchyBase(newHierarchyInfo, newLevels);
			newBase.mergeBase(currentBase, epoch);
			return newBase;
		}

		/**
		 * Creates the new {@link IHierarchyInfo} applying the dimension, folder and/or visibility update
		 * to the information of the {@link #currentBase}.
		 *
		 * @return the hierarchy info of the current base after applying a potential update to its
		 *         folder, visibility or dimension.
		 */
		protected IHierarchyInfo buildNewHierarchyInfo() {
			final IHierarchyInfo oldInfo = this.currentBase.getHierarchyInfo();
			return new HierarchyInfo(
					oldInfo.getName(),
					oldInfo.getProperties(),
					oldInfo.getOrdinal(),
					this.newFolder == null ? oldInfo.getFolder() : this.newFolder,
					this.newVisibility == null ? oldInfo.isVisible() : this.newVisibility,
					this.newDimensionInfo == null ? oldInfo.getDimensionInfo() : this.newDimensionInfo);
		}

		/**
		 * Computes the merged levels between the current ones and the contribution one. During the merge
		 * the levels listed in the contribution can be inserted: i) anywhere between the levels of current
		 * hierarchy (before the first or after the last one) ii) at the end of the current hierarchy. Is
		 * not allowed anything like this [existing level] [new level][existing level ] [new level] If this
		 * is the case an MergeException will be thrown
		 *
		 * @param newHierarchyInfo the hierarchy info of the new base, parent of each built level
		 * @return levels of the new base hierarchy after they are added to the current one
		 * @throws MergeException in case of levels order conflict
		 */
		protected List<ILevelInfo> buildMergedLevels(IHierarchyInfo newHierarchyInfo) throws MergeException {
			// Example: current levels [A, B] with levels to merge [X, A, B, Y] give [X, A, B, Y].
			// [X, B] throws, because X would have to sit between A and B. With no levels to merge,
			// the current levels are returned in their order, renumbered.
			List<String> mergedLevels = new ArrayList<>();
			List<? extends ILevelInfo> currentLevels = this.currentBase.getLevelInfo();
			List<String> namesCurrentLevels = new ArrayList<>();
			Map<String, ILevelInfo> currentLevelMap = new HashMap<>(currentLevels.size());
			for(ILevelInfo level : currentLevels) {
				currentLevelMap.put(level.getName(), level);
				namesCurrentLevels.add(level.getName());
			}

			List<String> namesLevelsToMerge = new ArrayList<>();
			HashMap<String, ILevelInfo> levelsToMergeMap;
			if (this.levelsToMerge != null) {
				levelsToMergeMap = new HashMap<>(this.levelsToMerge.size());
				for(ILevel level : this.levelsToMerge) {
					levelsToMergeMap.put(level.getName(), level.getLevelInfo());
					namesLevelsToMerge.add(level.getName());
				}
			} else { // no new levels to merge
				levelsToMergeMap = new HashMap<>();
			}

			int inBuffer = 0;
			for(String currentName : namesCurrentLevels) {

				// The index is taken in the shrinking list of levels still to merge, so 0 means
				// the next pending level is this existing one.
				int index = namesLevelsToMerge.indexOf(currentName);
				if(index == -1) { // existing level not sent
					mergedLevels.add(currentName);
					inBuffer++;
				} else if(index == 0 || (index > 0 && inBuffer == 0)) {
					// provides new level and existing level are always
					// provided in the same order [new level][existing level ] [new level]
					// otherwise at this point we have index>0 && inBuffer != 0
					// this means the user sent a level that was already inserted
					// in a previous iteration of this for loop but
					// it was not sent immediately before the exisisting level

					// new levels are inserted until the current one that already exists is encountered
					List<String> subList = new ArrayList<>(namesLevelsToMerge.subList(0, index + 1));
					mergedLevels.addAll(subList);
					namesLevelsToMerge.removeAll(subList);
					inBuffer = 0;
				} else {
					throw new MergeException(" Levels from one side " + Arrays.toString(namesCurrentLevels.toArray())
							+ " cannot be merged " + Arrays.toString(levelsToMerge.toArray()));
				}
			}
			// if this is not fully empty at this point it means
			// some levels of the contributions were not provided to the merged levels
			if(inBuffer != 0 && !namesLevelsToMerge.isEmpty()) {
				throw new MergeException(" Levels from " + Arrays.toString(namesCurrentLevels.toArray())
						+ " cannot be merged with these levels " + Arrays.toString(levelsToMerge.toArray()));
			}
			mergedLevels.addAll(namesLevelsToMerge); // might be empty

			List<ILevelInfo> result = new ArrayList<>();
			// Ordinals are renumbered from 0 in merged order, so existing levels can shift when
			// new ones are inserted before them.
			int newOrdinal = 0;
			for(String mergedLevel : mergedLevels) {
				// A level known to the current base keeps its current definition; the contributed
				// definition is used only for new levels.
				ILevelInfo level = currentLevelMap.get(mergedLevel);
				if(level == null) {
					level = levelsToMergeMap.get(mergedLevel);
				}
				IField field = level.getField();
				result.add(new LevelInfo(
						level.getName(),
						level.getProperties(),
						newOrdinal,
						new Field(field.getProperty(), field.getDataType(), level.getUnknownMemberDiscriminator()),
						level.getComparator(),
						level.getClassificationType(),
						level.getLevelType(),
						level.getMemberProperties(),
						newHierarchyInfo));
				newOrdinal++;
			}
			return result;
		}

	}

}
