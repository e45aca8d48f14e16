package com.selsaren.pivot.cube.hierarchy.axis.impl;

import com.selsaren.distribution.IDistributedActivePivotTransaction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.cube.dimension.impl.MultiVersionDistributedDimension;
import com.selsaren.pivot.cube.hierarchy.impl.DistributedAxisHierarchyTransaction;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IDistributedAxisHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.MultiVersionDistributedAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.procedure.TIntProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * {@link MultiVersionDistributedAxisDimension} is a specialized version of the {@link MultiVersionDistributedDimension}.
 */
public class MultiVersionDistributedAxisDimension
		extends MultiVersionDistributedDimension<MultiVersionDistributedAxisHierarchy, IDistributedAxisHierarchyVersion> {

	/**
	 * The measure groups this dimension contributes to. Before any new transaction being committed those measure groups
	 * are copied in {@link #measureGroupsPerAddress}
	 */
	protected Set<String> contributionMeasureGroups = new HashSet<>();

	/**
	 * A map associating each remote address to its measure groups. This is the result of the local concatenation of
	 * every incoming add received in transaction by this dimension.
	 */
	protected final Map<String, Set<String>> measureGroupsPerAddress = new HashMap<>();

	/**
	 * A container which maps a remote address to a boolean which represents the corresponding dimension visibility in
	 * the cube.
	 */
	protected final Map<String, Boolean> visibilityPerAddress = new HashMap<>();

	/**
	 * A container which maps a remote address to a String which represents the corresponding dimension 'defaultHierarchy'
	 * name in the cube.
	 */
	protected final Map<String, String> defaultHierarchyPerAddress = new HashMap<>();

	/**
	 * If the default hierarchy changes, this new name is set. Default value is null.
	 */
	protected String newDefaultHierarchyName = null;

	/**
	 * If the visibility needs to change, this attribute is set to the new visibility. Default value is null.
	 */
	protected Boolean newVisibility = null;

	/**
	 * Constructor.
	 *
	 * @param hierarchies The {@link MultiVersionDistributedAxisHierarchy} of the {@link MultiVersionDistributedDimension}
	 * @param dimensionInfo The {@link IDimensionInfo} of the {@link MultiVersionDistributedDimension}
	 * @param defaultHierarchyIndex the ordinal of the default Hierarchy
	 */
	public MultiVersionDistributedAxisDimension(List<MultiVersionDistributedAxisHierarchy> hierarchies, IDimensionInfo dimensionInfo,
			int defaultHierarchyIndex) {
		this(hierarchies, dimensionInfo, Epoch.INITIAL_EPOCH, defaultHierarchyIndex);
	}

	/**
	 * Constructor.
	 *
	 * @param hierarchies The {@link MultiVersionDistributedAxisHierarchy} of the {@link MultiVersionDistributedDimension}
	 * @param dimensionInfo The {@link IDimensionInfo} of the {@link MultiVersionDistributedDimension}
	 * @param initialEpoch The epoch from which this dimension is initialized
	 * @param defaultHierarchyIndex the ordinal of the default Hierarchy
	 */
	public MultiVersionDistributedAxisDimension(List<MultiVersionDistributedAxisHierarchy> hierarchies, IDimensionInfo dimensionInfo,
			IEpoch initialEpoch, int defaultHierarchyIndex) {
		super(hierarchies, dimensionInfo, initialEpoch, defaultHierarchyIndex);
	}

	/**
	 * Constructor with a remote Address.
	 *
	 * @param hierarchies The {@link MultiVersionDistributedAxisHierarchy} of the {@link MultiVersionDistributedDimension}
	 * @param dimensionInfo The {@link IDimensionInfo} of the {@link MultiVersionDistributedDimension}
	 * @param defaultHierarchyIndex the ordinal of the default Hierarchy
	 * @param remoteAddress The remote cluster address, for starters
	 */
	public MultiVersionDistributedAxisDimension(List<MultiVersionDistributedAxisHierarchy> hierarchies, IDimensionInfo dimensionInfo,
			int defaultHierarchyIndex, String remoteAddress) {
		// This seeds all three per-address maps with the first remote's measure groups, visibility
		// and default hierarchy name.
		super(hierarchies, dimensionInfo, Epoch.INITIAL_EPOCH, defaultHierarchyIndex);
		measureGroupsPerAddress.put(remoteAddress, dimensionInfo.getGroups());
		visibilityPerAddress.put(remoteAddress, dimensionInfo.isVisible());
		// defaultHierarchyIndex must be a valid index into hierarchies, or get throws.
		defaultHierarchyPerAddress.put(remoteAddress, hierarchies.get(defaultHierarchyIndex).getName());
	}

	@Override
	public boolean setTransactionData(
			IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType transactionType,
			IDimension<? extends IHierarchy> addedDimension,
			IDimension<? extends IHierarchy> removedDimension,
			String remoteAddress,
			String remotePivotId,
			boolean hasRemovedOrUpdatedMember,
			Properties updateProperties) {
		// The addresses are set for every transaction type before the INITIAL branch reads them.
		setAddresses(Collections.singleton(remoteAddress));
		if (addedDimension != null
				&& IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType.INITIAL == transactionType) {
			// OR's the measure groups of this add with the one previously registered.
			contributionMeasureGroups.addAll(addedDimension.getDimensionInfo().getGroups());
			// The map key is the address decoded from the first dictionarized entry of the current
			// commit.
			final int dictionarizedRemoteAddress = remoteMembersInCurrentCommit.get(0);
			// The set is stored by reference, so later INITIAL adds in this transaction keep
			// growing the entry for this address until commit swaps in a fresh set.
			measureGroupsPerAddress.put(membersInCluster.read(dictionarizedRemoteAddress), contributionMeasureGroups);

			// Add to the dimension visibility in cube the visibility of this dimension in remote cube.
			visibilityPerAddress.put(remoteAddress, addedDimension.getDimensionInfo().isVisible());

			// If the remote dimension has a default hierarchy, save it by remote address and check whether it
			// should become the default hierarchy of this dimension.
			final IHierarchy incomingDefaultHierarchy = addedDimension.getDefaultHierarchy();
			if (incomingDefaultHierarchy != null) {
				defaultHierarchyPerAddress.put(remoteAddress, incomingDefaultHierarchy.getName());

				// This assumes a default hierarchy is already set; otherwise the name lookup
				// fails.
				final String currentDefaultHierarchyName = (getDefaultHierarchy()).getName();
				final String remoteDefaultHierarchyName = incomingDefaultHierarchy.getName();
				/*
				 * We save the smaller default name at alphanumeric order.
				 *
				 * If another node is alphanumerically smaller to the current, then it should become who will manage the
				 * default hierarchy. In this case, no need for comparator, just a String comparison should suffice.
				 */
				if (!currentDefaultHierarchyName.equals(remoteDefaultHierarchyName)
						&& (currentDefaultHierarchyName.compareTo(remoteDefaultHierarchyName) > 0)) {
					this.newDefaultHierarchyName = remoteDefaultHierarchyName;
				}
			}

			// An add can only turn visibility on. Turning it off happens only in the REMOVE branch
			// of commit.
			if (!getDimensionInfo().isVisible() && addedDimension.getDimensionInfo().isVisible()) {
				newVisibility = true;
			}
		}
		return super.setTransactionData(transactionType,
				addedDimension,
				removedDimension,
				remoteAddress,
				remotePivotId,
				hasRemovedOrUpdatedMember,
				updateProperties);
	}

	/**
	 * We override the {@link MultiVersionDistributedAxisDimension#commit(IEpoch)} to:
	 * <ul>
	 * <li>Recompute the {@link IDimensionInfo } of the {@link MultiVersionDistributedAxisDimension} if we detect a
	 * 'relevant' change. Three kind of changes are relevant:
	 * <ul>
	 * <li>During an 'add' transaction, we have detected a missing measure group, or during a 'remove' transaction a
	 * measure group is no longer contributed
	 * <li>The 'change' of the visibility of the current {@link MultiVersionDistributedDimension}.
	 * This can be changed during 'add' and 'remove' operations.
	 * <li>The modification of the defaultHierarchy, when a 'relevant' name is detected. This can be handled during
	 * 'add' and 'remove' operations.
	 * </ul>
	 * <li>Clear the information of the removed addresses if the transaction is a 'remove'.</li>
	 * <li>If we need to change the {@link IDimensionInfo} to set the new measure groups or visibility, we rebuild the
	 * bases of the hierarchies, and return the computed {@link DimensionVersion}.</li>
	 * </ul>
	 */
	@SuppressWarnings({"unchecked" })
	@Override
	public IDimensionVersion<? extends IHierarchyVersion> commit(final IEpoch epoch) {
		Set<String> newMeasureGroups = null;

		if (IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType.REMOVE == transactionType) {
			// The per-address maps are keyed by addresses decoded from this set, so a remove
			// cannot proceed without it.
			if (this.remoteMembersInCurrentCommit == null) {
				throw new QuartetRuntimeException("Remote addresses should be set ");
			}
			final Set<String> measureGroupsForRemoval = new HashSet<String>();
			final Set<Boolean> removedVisibilities = new HashSet<>();
			final Set<String> removedDefaultHierarchies = new HashSet<>();

			remoteMembersInCurrentCommit.forEach(new TIntProcedure() {
				@Override
				public boolean execute(final int value) {
					final String addressToRemove = membersInCluster.read(value);
					// All three per-address entries are dropped together, so the maps stay keyed
					// by the same set of live addresses.
					final Set<String> candidatesForRemove = measureGroupsPerAddress.remove(addressToRemove);
					Boolean removedVisibility = visibilityPerAddress.remove(addressToRemove);
					String removedDefaultHierarchy = defaultHierarchyPerAddress.remove(addressToRemove);
					if (candidatesForRemove != null && !candidatesForRemove.isEmpty()) {
						measureGroupsForRemoval.addAll(candidatesForRemove);
					}
					if (removedVisibility != null) {
						removedVisibilities.add(removedVisibility);
					}
					if (removedDefaultHierarchy != null) {
						removedDefaultHierarchies.add(removedDefaultHierarchy);
					}
					return true;
				}
			});

			// Visibility is recomputed only if an add in this transaction has not already set a
			// pending value and a removed address had a recorded visibility.
			if (newVisibility == null && !removedVisibilities.isEmpty()) {
				final boolean newVisibilityCandidate = computeVisibility();
				if (newVisibilityCandidate != getDimensionInfo().isVisible()) {
					newVisibility = newVisibilityCandidate;
				}
			}

			// The same rule applies here: an already pending default hierarchy name wins over
			// recomputation.
			if (newDefaultHierarchyName == null && !removedDefaultHierarchies.isEmpty()) {
				final String newDefaultHierarchyCandidate = computeDefaultHierarchy();
				if (!newDefaultHierarchyCandidate.equals((getDefaultHierarchy()).getName())) {
					newDefaultHierarchyName = newDefaultHierarchyCandidate;
				}
			}

			// If a removed measure group is no longer contributed by any remaining address,
			// the measure groups are rebuilt from the remaining addresses.
			if (!measureGroupsForRemoval.isEmpty()) {
				Set<String> currentMeasureGroups = new HashSet<>();
				for (Set<String> group : measureGroupsPerAddress.values()) {
					currentMeasureGroups.addAll(group);
				}
				if (!currentMeasureGroups.containsAll(measureGroupsForRemoval)) {
					newMeasureGroups = new HashSet<>(currentMeasureGroups);
				}
			}
		} else if (transactionType != null
				&& IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType.REMOTE != transactionType) {
			// This covers every non-null type other than REMOVE and REMOTE. It can only grow the
			// groups: current {A} with contributions {A, B} gives {A, B}.
			if (!dimensionInfo.getGroups().containsAll(contributionMeasureGroups)) {
				// Each add must come from a single remote address.
				if (remoteMembersInCurrentCommit.size() != 1) {
					final List<String> realAddress = new ArrayList<>();
					remoteMembersInCurrentCommit.forEach(new TIntProcedure() {
						@Override
						public boolean execute(final int value) {
							realAddress.add(membersInCluster.read(value));
							return true;
						}
					});
					throw new QuartetRuntimeException("Each add contains only a unique remote address. In this case it contains "
							+ realAddress + " (dictionarized value " + remoteMembersInCurrentCommit + ")");
				}
				newMeasureGroups = new HashSet<>(dimensionInfo.getGroups());
				newMeasureGroups.addAll(contributionMeasureGroups);
			}
		}

		// Each hierarchy base is rebuilt with the new info before dimensionInfo is replaced and
		// before super.commit, so the committed version sees consistent bases. A MergeException
		// aborts the commit as a runtime exception.
		if (newMeasureGroups != null || newVisibility != null) {
			final IDimensionInfo newDimInfo = new DimensionInfo(getDimensionInfo().getName(),
					getDimensionInfo().getProperties(),
					getDimensionInfo().getOrdinal(),
					newMeasureGroups == null ? getDimensionInfo().getGroups() : newMeasureGroups,
					newVisibility == null ? getDimensionInfo().isVisible() : newVisibility,
					getDimensionInfo().getDimensionType());
			for (final MultiVersionDistributedAxisHierarchy hier : getHierarchies()) {
				final DistributedAxisHierarchyTransaction.BaseTransformer newBaseBuilder = new DistributedAxisHierarchyTransaction.BaseTransformer(hier.getBase(),
						hier.getMostRecentVersion().getLevels(),
						newDimInfo,
						null,
						null,
						epoch);
				try {
					hier.setBase(newBaseBuilder.buildNewBase());
				} catch (MergeException e) {
					throw new QuartetRuntimeException("Unable to update the base during transaction for hierarchy " + hier, e);
				}
			}

			dimensionInfo = newDimInfo;
		}

		// The default hierarchy is switched only after super.commit has produced the version.
		// Pending state is then reset so that it never leaks into the next transaction.
		final IDimensionVersion<? extends IHierarchyVersion> v = super.commit(epoch);

		if (newDefaultHierarchyName != null) {
			final int idx = HierarchiesUtil.extractDefaultHierarchyIdx(hierarchies, newDefaultHierarchyName);
			defaultHierarchy = hierarchies.get(idx);
		}
		// Replaced rather than cleared, because measureGroupsPerAddress may hold this same set
		// object as the value for an address; clear() would also empty that stored entry.
		contributionMeasureGroups = new HashSet<>();
		newDefaultHierarchyName = null;
		newVisibility = null;
		return v;
	}

	@Override
	public void rollback() {
		// Forget what the rolled back initial transaction recorded for its address
		if (IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType.INITIAL == transactionType && remoteMembersInCurrentCommit != null) {
			remoteMembersInCurrentCommit.forEach(new TIntProcedure() {
				@Override
				public boolean execute(final int value) {
					final String address = membersInCluster.read(value);
					measureGroupsPerAddress.remove(address);
					visibilityPerAddress.remove(address);
					defaultHierarchyPerAddress.remove(address);
					return true;
				}
			});
		}
		// Pending changes are discarded before the parent rollback, matching the reset done at the
		// end of commit.
		contributionMeasureGroups = new HashSet<>();
		newDefaultHierarchyName = null;
		newVisibility = null;
		super.rollback();
	}

	/** {@inheritDoc} */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public MultiVersionDistributedAxisDimension cloneWithOrdinal(final int dimOrdinal, int hierOrdinal) {
		final List<? extends IMultiVersionHierarchy> hiers = new ArrayList(getHierarchies());
		final List<MultiVersionDistributedAxisHierarchy> sortedHiers = new ArrayList<>();
		// Hierarchies are ordered by name so that the cloned ordinals are deterministic. They are
		// numbered consecutively from hierOrdinal in that order.
		Collections.sort(hiers, new Comparator<IMultiVersionHierarchy>() {
			@Override
			public int compare(IMultiVersionHierarchy o1, IMultiVersionHierarchy o2) {
				if (o1 == o2)
					return 0;
				return o1.getHierarchyInfo().getName().compareTo(o2.getHierarchyInfo().getName());
			}
		});

		final IDimensionInfo newDimInfo = new DimensionInfo(getDimensionInfo().getName(),
				getDimensionInfo().getProperties(),
				dimOrdinal,
				getDimensionInfo().getGroups(),
				getDimensionInfo().isVisible(),
				getDimensionInfo().getDimensionType());

		for (final IMultiVersionHierarchy hier : hiers) {
			sortedHiers.add(((MultiVersionDistributedAxisHierarchy) hier).cloneWithNewOrdinalAndDimensionInfo(hierOrdinal++,
					newDimInfo));
		}

		// The default index is looked up by name because sorting may have moved the default
		// hierarchy to another position. The clone starts at the epoch of the most recent version.
		final MultiVersionDistributedAxisDimension clonedAxisDim = new MultiVersionDistributedAxisDimension(sortedHiers,
				newDimInfo,
				getMostRecentVersion().getEpoch(),
				HierarchiesUtil.extractDefaultHierarchyIdx(sortedHiers, getDefaultHierarchy().getName()));

		// this will clone the base as well
		clonedAxisDim.mergeBase(this);

		return clonedAxisDim;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void mergeBase(MultiVersionDistributedDimension base) {
		super.mergeBase(base);
		// The base must be a MultiVersionDistributedAxisDimension, or the cast throws. putAll
		// copies map entries, so the measure group sets are shared with the base, not duplicated.
		measureGroupsPerAddress.putAll(((MultiVersionDistributedAxisDimension) base).measureGroupsPerAddress);
		visibilityPerAddress.putAll(((MultiVersionDistributedAxisDimension) base).visibilityPerAddress);
		defaultHierarchyPerAddress.putAll(((MultiVersionDistributedAxisDimension) base).defaultHierarchyPerAddress);
	}

	@Override
	protected MultiVersionDistributedAxisHierarchy createAxisHierarchy(IHierarchy hier) {
		return new MultiVersionDistributedAxisHierarchy(hier.getHierarchyInfo(), HierarchiesUtil.getLevelInfo(hier));
	}

	/**
	 * Method that compute the new visibility of this {@link MultiVersionDistributedDimension} in the cube: <br>
	 * <ul>
	 * <li>If {@link #visibilityPerAddress} is empty, we keep the old value.
	 * <li>If any of the remote is true, we return true.
	 * <li>All remote are false, it means the dimension should be turned false as well.
	 * </ul>
	 *
	 * @return The new visibility of this {@link MultiVersionDistributedDimension} in the cube.
	 */
	protected boolean computeVisibility() {
		// With no addresses left, the current visibility is kept rather than forced to false.
		if (this.visibilityPerAddress.isEmpty()) {
			return this.getDimensionInfo().isVisible();
		}
		for (final Boolean visibility : this.visibilityPerAddress.values()) {
			if (visibility) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Method that compute the new defaultHierarchy of this {@link MultiVersionDistributedDimension} in the cube: <br>
	 * <ul>
	 * <li>If {@link #defaultHierarchyPerAddress} is empty, we keep the current default hierarchy.
	 * <li>Otherwise we return the alphanumerically smallest default hierarchy among the remotes.
	 * EX: "Animals" and "Books" on two remote cube, we return "Animals"
	 * </ul>
	 *
	 * @return The new defaultHierarchy of this {@link MultiVersionDistributedDimension} in the cube.
	 */
	protected String computeDefaultHierarchy() {
		if (this.defaultHierarchyPerAddress.isEmpty()) {
			return getDefaultHierarchy().getName();
		}
		Comparator<String> hierarchyComparator = new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// String.valueOf makes a null name compare as the text "null" instead of throwing.
				return String.valueOf(o1).compareTo(String.valueOf(o2));
			}
		};

		// The TreeSet removes duplicate names; first() returns the smallest under the comparator.
		TreeSet<String> candidates = new TreeSet<>(hierarchyComparator);
		candidates.addAll(this.defaultHierarchyPerAddress.values());

		return candidates.first();
	}
}
