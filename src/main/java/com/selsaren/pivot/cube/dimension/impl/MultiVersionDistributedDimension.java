package com.selsaren.pivot.cube.dimension.impl;

import com.selsaren.dic.impl.StringDictionary;
import com.selsaren.distribution.IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.hierarchy.axis.impl.MultiVersionDistributedAxisDimension;
import com.selsaren.pivot.hierarchy.IDistributedHierarchyTransaction;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDistributedDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.MultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IDistributedHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IDistributedHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionDistributedHierarchy;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Distributed multi-version dimension.
 * 
 *
 * @param <MV> multi-version distributed hierarchy implementation
 * @param <V> distributed hierarchy version implementation
 */
public abstract class MultiVersionDistributedDimension<MV extends IMultiVersionDistributedHierarchy, V extends IDistributedHierarchyVersion>
		extends MultiVersionDimension<MV, V>
		implements IMultiVersionDistributedDimension<MV> {


	private static final Logger DIST_LOGGER = MessagesDistribution.getLogger(MultiVersionDistributedDimension.class);

	/** String dictionary storing the addresses of all known contributors for all versions of the dimension */
	protected StringDictionary membersInCluster = new StringDictionary();

	/** The set of peer IDs mapped to contributed members in this dimension. */
	protected TIntSet contributors = new TIntHashSet();
	/** The merged hierarchies to be committed */
	protected List<MV> mergedHiers;
	/**
	 * Addresses of the members added or removed in the current commit. <code>null</code> if and only if there are no
	 * members added or removed in the current commit.
	 */
	protected TIntList remoteMembersInCurrentCommit;
	/**
	 * The type of transaction
	 */
	protected DistributedActivePivotTransactionInfoType transactionType;

	public MultiVersionDistributedDimension(List<MV> hierarchies, IDimensionInfo dimensionInfo, int defaultHierarchyIndex) {
		super(hierarchies, dimensionInfo, defaultHierarchyIndex);
	}

	public MultiVersionDistributedDimension(List<MV> hierarchies, IDimensionInfo dimensionInfo, IEpoch initialEpoch, int defaultHierarchyIndex) {
		super(hierarchies, dimensionInfo, initialEpoch, defaultHierarchyIndex);
	}

	protected void setAddresses(Set<String> addresses) {
		MultiVersionDistributedDimension.checkSetAddresses(this.remoteMembersInCurrentCommit, this.membersInCluster, this.transactionType, addresses);

		// The list is replaced, not appended to, so a repeated REMOTE binding leaves a single
		// entry.
		this.remoteMembersInCurrentCommit = new TIntArrayList();
		for (String address : addresses) {
			int intAddress = this.membersInCluster.map(address);
			this.remoteMembersInCurrentCommit.add(intAddress);
			// Contributors persist across commits, while remoteMembersInCurrentCommit is cleared
			// on commit or rollback.
			this.contributors.add(intAddress);
		}
	}

	/**
	 * Checks if the addresses to set is valid
	 */
	public static void checkSetAddresses(TIntList remoteMembersInCurrentCommit,
			final StringDictionary membersInCluster,
			DistributedActivePivotTransactionInfoType infoTypes,
			Set<String> addressesToSet) {
		// A second binding in the same transaction is accepted only for a REMOTE update that names
		// exactly the one address already bound; anything else throws.
		if (remoteMembersInCurrentCommit != null) {
			// It might be a remotely added/modified version, not a transaction
			if (infoTypes == DistributedActivePivotTransactionInfoType.REMOTE) {
				if (addressesToSet.size() == remoteMembersInCurrentCommit.size()) {
					if (addressesToSet.size() == 1) {
						int pos = membersInCluster.getPosition(addressesToSet.iterator().next());
						// A position of -1 means the address was never mapped in the dictionary,
						// so it cannot match the bound id.
						if (pos != -1 && pos == remoteMembersInCurrentCommit.get(0)) {
							return;
						}
					}
				}
			}

			// Addresses are resolved back to strings only to build the exception message.
			final List<String> existingRemoteAddresses = new ArrayList<>();

			remoteMembersInCurrentCommit.forEach(new TIntProcedure() {
				@Override
				public boolean execute(int value) {
					String stringAddress = membersInCluster.read(value);
					existingRemoteAddresses.add(stringAddress);
					return true;
				}
			});

			throw new IllegalStateException("This transaction is already bound to the given addresses: " + existingRemoteAddresses + ", new addresses: " + addressesToSet);
		}
		if (null == addressesToSet) {
			throw new NullPointerException("addresses");
		}
		if (addressesToSet.isEmpty()) {
			throw new IllegalArgumentException("Cannot bound this transaction to empty addresses");
		}
	}

	@Override
	public IDimensionVersion<? extends IHierarchyVersion> commit(IEpoch epoch) {

		// This must run before the transient state below is cleared, because the ids to drop come
		// from remoteMembersInCurrentCommit.
		if (DistributedActivePivotTransactionInfoType.REMOVE == this.transactionType) {
			// Remove the peer ID mappings now that we will remove their contribution from the store
			this.contributors.removeAll(this.remoteMembersInCurrentCommit);
		}

		// Swapped in before super.commit so the committed version is built from the merged list,
		// including hierarchies added or dropped by this transaction.
		if (this.mergedHiers != null) {
			this.hierarchies = mergedHiers;
		}

		// Clean transient states
		this.remoteMembersInCurrentCommit = null;
		this.transactionType = null;
		this.mergedHiers = null;

		return super.commit(epoch);
	}

	@Override
	public void rollback() {
		// Transient state is cleared before delegating, so a later setAddresses call is not
		// rejected as already bound.
		this.remoteMembersInCurrentCommit = null;
		this.transactionType = null;
		this.mergedHiers = null;
		super.rollback();
	}

	@Override
	public boolean removeMembers(Set<String> addresses, List<IHierarchy> removals) {
		this.transactionType = DistributedActivePivotTransactionInfoType.REMOVE;
		setAddresses(addresses);
		this.mergedHiers = new ArrayList<>();

		// mainHier is the global multi version hierarchy
		List<MV> mainHierarchies = this.hierarchies;
		for (MV mainHierarchy : mainHierarchies) {
			// Contributors that remain once the given addresses are removed
			Collection<String> contributors = new ArrayList<>(((IDistributedHierarchy) mainHierarchy.getMostRecentVersion()).getContributors());
			contributors.removeAll(addresses);

			if ((this instanceof MultiVersionDistributedAxisDimension)
					&& contributors.isEmpty()) {
				// If no contributors in this version,
				// Make sure this hierarchy is removed from this dimension across all versions
				List<? extends IMember> members = mainHierarchy.retrieveMembers((mainHierarchy.getLevels().size() - 1));
				// Removals is indexed by hierarchy ordinal, so it must already hold at least
				// ordinal+1 entries or List.set throws. The clone keeps the members of the deepest
				// level, and the hierarchy is left out of mergedHiers so the commit drops it from
				// the dimension.
				removals.set(mainHierarchy.getOrdinal(), mainHierarchy.cloneWithMembers(members));
			} else {
				IDistributedHierarchyTransaction hierarchyTransaction = mainHierarchy.getOrCreateTransaction();
				hierarchyTransaction.removeMembers(addresses);
				this.mergedHiers.add(mainHierarchy);
			}
		}
		// True when at least one hierarchy went to removals instead of mergedHiers, i.e. its last
		// contributors are gone.
		return this.mergedHiers.size() != mainHierarchies.size(); // Means that the member will fully disappear
																	// globally
	}

	@Override
	public boolean setTransactionData(DistributedActivePivotTransactionInfoType infoTypes,
			IDimension<? extends IHierarchy> add,
			IDimension<? extends IHierarchy> remove,
			String remoteAddress,
			String remotePivotId,
			boolean collectRemovedMembers,
			Properties properties) {

		this.transactionType = infoTypes;

		// Compatibility check
		if (add != null && !(this.getDimensionInfo().getDimensionType().equals(add.getDimensionInfo().getDimensionType()))) {
			// A type mismatch is only logged; the merge still goes ahead.
			DIST_LOGGER.warning(MessageUtil.formMessage("activepivot-distribution", "WARN_INCOMPATIBLE_DIM_TYPES", new Object[] { this.getDimensionInfo().getName(), this.getDimensionInfo().getDimensionType(), add.getDimensionInfo().getDimensionType() }));
		}

		if (remove != null && !(this.getDimensionInfo().getDimensionType().equals(remove.getDimensionInfo().getDimensionType()))) {
			DIST_LOGGER.warning(MessageUtil.formMessage("activepivot-distribution", "WARN_INCOMPATIBLE_DIM_TYPES", new Object[] { this.getDimensionInfo().getName(), this.getDimensionInfo().getDimensionType(), remove.getDimensionInfo().getDimensionType() }));
		}

		boolean willSchemaChange = false;

		// Get main hierarchies (spanning all versions)
		List<MV> mainHiers = this.hierarchies;

		// The resulting hierarchies
		this.mergedHiers = new ArrayList<>(mainHiers);

		// Build an index from hierarchy name to hierarchy
		Map<String, MV> mainHiersIdx = new HashMap<>(mainHiers.size());
		for (MV hier : mainHiers) {
			// With duplicate names the later hierarchy replaces the earlier one in the index.
			mainHiersIdx.put(hier.getName(), hier);
		}

		// Add contributors
		List<? extends IHierarchy> addHiers = add != null ? add.getHierarchies() : null;

		// Remove contributors
		List<? extends IHierarchy> removeHiers = remove != null ? remove.getHierarchies() : null;

		int numContributions = addHiers != null ? addHiers.size() : 0;
		int numRemovals = removeHiers != null ? removeHiers.size() : 0;
		// Both are supposed to share the same index
		int numHierarchies = Math.max(numContributions, numRemovals);

		for (int i = 0; i < numHierarchies; i++) {
			// Get hierarchies from contributions and removals
			IHierarchy contributionHierarchy = numContributions > i ? addHiers.get(i) : null;

			IHierarchy removalHierarchy = numRemovals > i ? removeHiers.get(i) : null;

			// The contribution hierarchy's name is preferred for the lookup when both sides are
			// present.
			IHierarchy hier = contributionHierarchy != null ? contributionHierarchy : removalHierarchy != null ? removalHierarchy : null;

			if (hier != null) {
				// Look up global mul-versioned hierarchy
				MV mainHier = mainHiersIdx.get(hier.getName());
				if (mainHier == null) {
					// Hierarchy does not exist, create
					mainHier = createAxisHierarchy(hier);
					// Appending makes mergedHiers larger than mainHiers, which the size check
					// below reports as a schema change.
					this.mergedHiers.add(mainHier);
				}

				// Create and set the transaction
				IDistributedHierarchyTransaction transaction = mainHier.getOrCreateTransaction();
				transaction.setTransactionData(infoTypes,
						contributionHierarchy,
						removalHierarchy,
						remoteAddress,
						remotePivotId,
						collectRemovedMembers,
						properties);

				if (transaction.willSchemaChange()) {
					willSchemaChange = true;
				}

			}
		}

		if (this.mergedHiers.size() != mainHiers.size()) {
			// New hierarchies mean the dimension has changed
			willSchemaChange = true;
		}

		return willSchemaChange;
	}

	@SuppressWarnings("rawtypes")
	public void mergeBase(MultiVersionDistributedDimension base) {
		// Contributor ids are positions in this dictionary, so adopting the base dictionary keeps
		// the ids copied from base readable by getContributors.
		this.membersInCluster = base.membersInCluster;
		this.contributors.addAll(base.contributors);
	}

	@Override
	public Collection<String> getContributors() {
		int size = this.contributors.size();
		final List<String> result = new ArrayList<>(size);
		this.contributors.forEach(new TIntProcedure() {
			@Override
			public boolean execute(int value) {
				// Order follows the hash set's iteration, so callers get no particular ordering.
				result.add(membersInCluster.read(value));
				return true;
			}
		});

		return result;
	}

	@Override
	public IMultiVersionDistributedDimension<? extends IMultiVersionDistributedHierarchy> cloneWithOrdinal(int dimOrdinal, int hierOrdinal) {
		// Always throws in this class.
		throw new IllegalStateException("Only supported for polymorphic dimensions");
	}

	protected MV createAxisHierarchy(IHierarchy hier) {
		throw new UnsupportedOperationException("Only supported for polymorphic dimensions");
	}
}
