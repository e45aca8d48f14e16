/*
 * Binds each transaction once, either to one remote contribution through setTransactionData or to
 * the removal of a set of addresses through removeMembers; a second binding throws
 * IllegalStateException. setTransactionData merges the contributions into a copy of the base to
 * find which members would be added or removed, and also merges them into addedDelta.
 * prepareCommit then changes the base: it either moves the removed addresses' data into
 * removedDelta or merges addedDelta under the bound address and pivot id. willSchemaChange reads
 * the member lists filled by these merges.
 */
package com.selsaren.pivot.cube.hierarchy.impl;

import com.selsaren.distribution.IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.hierarchy.measures.impl.DistributedMeasureHierarchy;
import com.selsaren.pivot.hierarchy.IDistributedMeasureHierarchyTransaction;
import com.selsaren.pivot.hierarchy.IMeasureHierarchyCollector;
import com.selsaren.pivot.hierarchy.impl.MeasureHierarchyTransaction;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasureHierarchy;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * {@link IDistributedMeasureHierarchyTransaction Transaction} for
 * {@link DistributedMeasureHierarchy}.
 *
 * @see IDistributedMeasureHierarchyTransaction
 *
 *
 */
public class DistributedMeasureHierarchyTransaction extends MeasureHierarchyTransaction implements IDistributedMeasureHierarchyTransaction {

	/**
	 * Remote addresses for the current transaction.
	 */
	protected Set<String> remoteAddresses;
	
	/**
	 * Singleton holding the pivot id given to setTransactionData; its only element is passed to
	 * the base merge in prepareCommit.
	 */
	protected Set<String> remotePivotIds;

	/**
	 * Whether this transaction removes the members contributed by its remote addresses.
	 */
	protected boolean removeMember;

	/**
	 * Set by setTransactionData and passed unchanged to the base merge in prepareCommit.
	 */
	protected DistributedActivePivotTransactionInfoType infoType;

	/**
	 * Members added to this hierarchy (including its levels) in the current transaction
	 */
	protected List<IMember> addedMembers;
	/**
	 * Members removed to this hierarchy (including its levels) in the current transaction
	 */
	protected List<IMember> removedMembers;

	/**
	 * Constructor.
	 *
	 * @param base base hierarchy of the transaction
	 */
	public DistributedMeasureHierarchyTransaction(DistributedMeasureHierarchy base) {
		super(base);
	}

	@Override
	public void setTransactionData(
			DistributedActivePivotTransactionInfoType infoType,
			IHierarchy contributions,
			IHierarchy removals,
			String remoteAddress,
			String remotePivotId,
			boolean collectRemovedMembers,
			Properties properties) {
		// A transaction holds a single binding, so a second call, or a call after removeMembers,
		// is rejected.
		if(this.remoteAddresses != null) {
			throw new IllegalStateException("This transaction is already bound to the given addresses: " + remoteAddresses);
		}
		this.infoType = infoType;
		this.remoteAddresses = Collections.singleton(remoteAddress);
		this.remotePivotIds = Collections.singleton(remotePivotId);
		try {
			this.addedMembers = new ArrayList<>();
			this.removedMembers = new ArrayList<>();
			// Merging into this copy fills addedMembers and removedMembers without touching the
			// base before commit.
			final MeasureHierarchy internalCopy = new MeasureHierarchy(base.getHierarchyInfo(), base.retrieveMembers());
			internalCopy.merge(contributions, this.addedMembers, this.removedMembers);
			((MeasureHierarchy)this.addedDelta).merge(contributions);
		} catch (MergeException ex) {
			throw new QuartetRuntimeException(ex);
		}
	}

	/**
	 * Binds this transaction to the removal of the members of the given addresses.
	 */
	@Override
	public void removeMembers(Set<String> addresses) {
		if(this.remoteAddresses != null) {
			throw new IllegalStateException("This transaction is already bound to the given addresses: " + remoteAddresses);
		}
		this.remoteAddresses = addresses;
		this.removeMember = true;
	}

	public void prepareCommit(final IEpoch epoch) {
		// Does nothing when the transaction is unbound or bound to an empty address set.
		if(this.remoteAddresses != null && !this.remoteAddresses.isEmpty()) {
			final DistributedMeasureHierarchy base = (DistributedMeasureHierarchy)this.base;
			try {
				if(this.removeMember) {
					final IHierarchy removedData = base.removeMembers(this.remoteAddresses);
					this.removedDelta.merge(removedData);
				} else {
					// Fresh lists replace those from the trial merge in setTransactionData, so
					// they reflect only the merge into the base.
					this.addedMembers = new ArrayList<>();
					this.removedMembers = new ArrayList<>();
					base.merge(
							this.infoType,
							this.addedDelta,
							this.remoteAddresses.iterator().next(),
							this.remotePivotIds.iterator().next(),
							this.addedMembers,
							this.removedMembers);
				}
			} catch (MergeException ex) {
				throw new QuartetRuntimeException(ex);
			}
		}
	}

	@Override
	public boolean willSchemaChange() {
		// A removal-only transaction never creates addedMembers, so it reports no schema change.
		return this.addedMembers != null && (!this.addedMembers.isEmpty() || !this.removedMembers.isEmpty());
	}

	@Override
	public IMeasureHierarchyCollector createCollector(final MeasureHierarchy base) {
		// The new collector gets the given hierarchy's info but starts with no members.
		return new MeasureHierarchy(base.getHierarchyInfo(), new ArrayList<>());
	}

}
