/*
 * Keeps at most one pending remote transaction for a distributed cube and carries it through the
 * commit steps. Each event builds a new ARemoteTransaction: an initial remote commit, an
 * incremental remote commit or a member removal. Every one of them shares the same
 * address-to-cube-id map, is stored in the transaction field, and is then computed, so a newer
 * event replaces an older uncommitted one. prepareCommit gets each axis hierarchy's transaction,
 * commits the remote transaction and updates the cube. It then gathers the members each hierarchy
 * added or removed and passes them to buildTransactionInfo. rollback clears the pending
 * transaction and rolls back every cube dimension.
 */
package com.selsaren.pivot.impl;

import com.selsaren.distribution.IDistributedActivePivotTransaction;
import com.selsaren.distribution.impl.ActivePivotRemoteTransactionInfo;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.message.impl.DistributedMessagesDescription;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IDistributedAxisHierarchyTransaction;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.util.impl.QfsLists;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionDistributedAxisHierarchy;
import com.syvirel.biz.pivot.transaction.feed.IActivePivotDataFeedHolder;
import com.syvirel.biz.pivot.transaction.feed.IDataFeed;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents the current transaction a {@link DistributedActivePivotBase}.
 * Contains all the updates that should be applied to the pivot.
 *
 * It can be discarded or flushed in the active pivot.
 */
public class DistributedActivePivotTransaction implements IDistributedActivePivotTransaction {

	private static final Logger DIST_LOGGER = MessagesDistribution.getLogger(DistributedActivePivotTransaction.class);

	/** Associated pivot */
	protected final DistributedActivePivotBase base;

	/**
	 * The {@linkplain IDataCube data cube} id currently associated with each data cube address on this member.
	 */
	protected Map<String, String> remotePivotIdByAddress;

	/**
	 * Current uncommitted transaction, <code>null</code> if no remote commit was received or after {@link #rollback()}.
	 */
	protected ARemoteTransaction transaction;

	/**
	 * Constructor.
	 *
	 * @param base The active pivot
	 * @param previousRemotePivotIdAddresses The associations between the {@linkplain IDataCube data cube} addresses and ids, accumulated on the previous {@link IDistributedActivePivotVersion versions}
	 */
	public DistributedActivePivotTransaction(
			final DistributedActivePivotBase base,
			final Map<String, String> previousRemotePivotIdAddresses) {
		this.base = base;
		// Stored by reference, not copied; every remote transaction built below receives this same
		// map, and getRemotePivotIdByAddress exposes a read-only view of it.
		this.remotePivotIdByAddress = previousRemotePivotIdAddresses;
	}

	@Override
	public boolean isEmpty() {
		// Empty until onInitialRemoteCommit, onRemoteCommit or removeMembersFromCube runs, and
		// empty again after rollback.
		return this.transaction == null;
	}

	@Override
	public void setPreviousDatastoreVersion(IDatastoreVersion version) {
		// Nothing to do.
	}

	@Override
	public boolean hasSchemaChanged() {
		// Like shouldResetContinousQueries and getTransactionInfo, this dereferences the
		// transaction without a null check, so it throws NullPointerException while isEmpty is
		// true.
		return transaction.hasSchemaChanged();
	}

	@Override
	public boolean shouldResetContinousQueries() {
		return this.transaction.shouldResetContinousQueries();
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		// Read once into a local so the null check and every later call act on the same instance
		// even if the field is reassigned.
		final ARemoteTransaction transaction = this.transaction;
		// Nothing to be committed
		if (this.base.getCube() == null || transaction == null) {
			return;
		}

		final List<? extends IMultiVersionHierarchy> hierarchiesBeforeCommit = this.base.getCube().getHierarchies();

		final int cubeSizeBeforeCommit = hierarchiesBeforeCommit.size();

		final boolean removeMembersTransaction = transaction instanceof RemoveMembersRemoteTransaction;
		// A removal transaction supplies its own removals list, so the writes below land in it;
		// otherwise a new list sized from the pre-commit hierarchy count is used, so slot i
		// matches hierarchy i.
		final List<IHierarchy> removals = removeMembersTransaction
				? ((RemoveMembersRemoteTransaction) transaction).removals
				: QfsLists.createList(cubeSizeBeforeCommit);

		// The measure hierarchy gets no transaction, we do not check for anything here
		final List<IDistributedAxisHierarchyTransaction> beforeCommitHerarchyTransactions = new ArrayList<>();
		// The per-hierarchy transactions are fetched before transaction.commit so they can report
		// what that commit changed. A null placeholder for the measure hierarchy keeps positions
		// aligned: hierarchies [measures, A, B] give [null, tA, tB].
		for (IMultiVersionHierarchy hier : hierarchiesBeforeCommit) {
			if (HierarchiesUtil.isMeasureHierarchy(hier)) {
				beforeCommitHerarchyTransactions.add(null);
			} else {
				beforeCommitHerarchyTransactions.add(((IMultiVersionDistributedAxisHierarchy) hier).getOrCreateTransaction());
			}
		}

		// Commits the remote changes before the cube is updated and before the hierarchy
		// transactions are read for added and removed members.
		transaction.commit(epoch);

		// Update the cube if necessary
		try {
			transaction.updateCubeIfNecessary();
		} catch (QuartetException ex) {
			// Wrapped because prepareCommit declares no checked exceptions.
			throw new QuartetRuntimeException(ex);
		}

		final Map<IHierarchy, List<? extends IMember>> newMembers = new HashMap<>();
		final Map<IHierarchy, List<? extends IMember>> deletedMembers = new HashMap<>();

		// Bounded by the pre-commit size, so any hierarchy added by updateCubeIfNecessary is not
		// examined here.
		for (int hierarchyIndex = 0; hierarchyIndex < cubeSizeBeforeCommit; hierarchyIndex++) {
			final IHierarchy hierarchy = hierarchiesBeforeCommit.get(hierarchyIndex);
			final IDistributedAxisHierarchyTransaction trans = beforeCommitHerarchyTransactions.get(hierarchyIndex);
			if (trans != null) {
				final List<? extends IMember> addedMembers = trans.getAddedMembers();
				final List<? extends IMember> removedMembers = trans.getRemovedMembers();

				// Only non-empty lists are recorded, so both maps hold entries only for
				// hierarchies whose members actually changed.
				if (addedMembers != null && !addedMembers.isEmpty()) {
					newMembers.put(hierarchy, addedMembers);
				}

				if (removedMembers != null && !removedMembers.isEmpty()) {
					deletedMembers.put(hierarchy, removedMembers);
				}

				if (trans.getRemovedDeltaWithRemovedMembers() != null) {
					// Overwrites slot hierarchyIndex of the removals list with the hierarchy's
					// removed delta whenever one exists.
					removals.set(hierarchyIndex, trans.getRemovedDeltaWithRemovedMembers());
				}
			}
		}

		// Records the info that getTransactionInfo later returns for this epoch.
		transaction.buildTransactionInfo(
				epoch,
				newMembers,
				deletedMembers,
				removals);
	}

	@Override
	public void commit(final IEpoch epoch) {

		// Nothing to do with the given epoch apart from logging
		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			// The epoch is used only for logging; all the work was done in prepareCommit.
			DIST_LOGGER.log(Level.FINE, "[" + base.getId() + "] Commit epoch " + epoch.getId());
		}
	}

	@Override
	public void rollback() {
		// Cleared first, so isEmpty is true even when there is no cube yet and the dimension loop
		// is skipped.
		this.transaction = null;

		// Notify the dimensions of the rollback, once the cube exists.
		if (base.getCube() != null) {
			for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dim : base.getCube().getDimensions()) {
				dim.rollback();
			}
		}
	}

	@Override
	public ActivePivotRemoteTransactionInfo getTransactionInfo() {
		return this.transaction.transactionInfo;
	}

	@Override
	public void onInitialRemoteCommit(
			List<? extends IDimension<? extends IHierarchy>> contributionsDelta,
			IEpoch epoch,
			final long viewId,
			String remoteNodeAddress,
			String remoteApplicationId,
			String remoteId,
			final Properties properties) throws MergeException {
		final InitialCommitRemoteTransaction transaction = new InitialCommitRemoteTransaction(
				this.base,
				this.remotePivotIdByAddress,
				remoteNodeAddress,
				remoteId,
				remoteApplicationId,
				contributionsDelta,
				DistributedMessagesDescription.dimensionsToHierarchiesDescriptions(contributionsDelta));
		// Assigned before compute, so if compute throws MergeException, this half-computed
		// transaction stays as the pending one until rollback.
		this.transaction = transaction;
		transaction.compute(epoch, viewId, properties);
	}

	@Override
	public void onRemoteCommit(
			List<List<? extends IDimension<? extends IHierarchy>>> contributionsDeltas,
			List<List<? extends IDimension<? extends IHierarchy>>> removalDeltas,
			ILocationExpanderFactory removedLocationsExpanderFactory,
			IEpoch epoch,
			final long viewId,
			String remoteNodeAddress,
			String remoteId,
			final Properties properties) throws MergeException {
		final IncrementalCommitRemoteTransaction transaction = new IncrementalCommitRemoteTransaction(
				this.base,
				this.remotePivotIdByAddress,
				remoteNodeAddress,
				remoteId);
		// Same ordering as the initial commit: the field already holds this transaction while
		// compute runs or fails.
		this.transaction = transaction;
		transaction.compute(
				contributionsDeltas,
				removalDeltas,
				removedLocationsExpanderFactory,
				epoch,
				viewId,
				properties);
	}

	@Override
	public void removeMembersFromCube(
			Set<String> membersToRemove,
			long viewId,
			boolean shouldDeleteLocations) throws MergeException {

		final RemoveMembersRemoteTransaction transaction = new RemoveMembersRemoteTransaction(
				this.base,
				this.remotePivotIdByAddress,
				membersToRemove,
				viewId,
				shouldDeleteLocations);
		// Replaces any pending transaction; prepareCommit detects this type and reuses its
		// removals list.
		this.transaction = transaction;
		transaction.compute();
	}

	@Override
	public Map<String, String> getRemotePivotIdByAddress() {
		// A read-only view over the shared map, so later changes to that map show through it.
		return Collections.unmodifiableMap(this.remotePivotIdByAddress);
	}

	@Override
	public IActivePivotDataFeedHolder getFeedHolder() {
		// This transaction has no data feeds; each of the three feed accessors throws, and its
		// message carries the pivot id.
		throw new IllegalStateException(base.getId());
	}

	@Override
	public IDataFeed getFactFeed() {
		throw new IllegalStateException(base.getId());
	}

	@Override
	public IDataFeed getFeed(int index) {
		throw new IllegalStateException(base.getId() + ", " + index);
	}

}
