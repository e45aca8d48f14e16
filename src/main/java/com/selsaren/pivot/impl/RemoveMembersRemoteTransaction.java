package com.selsaren.pivot.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveTask;
import com.selsaren.distribution.IDistributedActivePivotTransaction;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.message.impl.DistributedMessagesDescription;
import com.selsaren.util.impl.QfsLists;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDistributedDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link ARemoteTransaction transaction} used to remove members from a cube.
 *
 */
public class RemoveMembersRemoteTransaction extends ARemoteTransaction {

	/** Distribution logger */
	private static final Logger DIST_LOGGER = MessagesDistribution.getLogger(RemoveMembersRemoteTransaction.class);

	/** Names of the (sub) cubes to remove */
	protected final Set<String> membersToRemove;

	/** Identifier of the epoch when the removal takes place */
	protected final long viewId;

	/** If true, the data of the removed members is discarded */
	protected final boolean discard;

	/** Hierarchies removed by the transaction */
	protected List<IHierarchy> removals;

	/**
	 * Constructor.
	 *
	 * @param base The {@link DistributedActivePivotBase} that the transaction is removing members from.
	 * @param membersToRemove The members to remove
	 * @param viewId The epoch when the removal takes place
	 * @param discard If true, the data of the removed members is discarded
	 */
	public RemoveMembersRemoteTransaction(
			DistributedActivePivotBase base,
			Map<String, String> previousRemotePivotIdAddresses,
			Set<String> membersToRemove,
			long viewId,
			boolean discard
			) {
		super(base, previousRemotePivotIdAddresses);

		// Set members
		this.membersToRemove = membersToRemove;

		// Set variable
		this.viewId = viewId;
		this.discard = discard;

	}

	public void compute() throws MergeException {
		long start = System.currentTimeMillis();
		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			// The level check avoids building the message when FINE is disabled.
			DIST_LOGGER.log(Level.FINE, MessageUtil.formMessage("activepivot-distribution", "START_REMOVE_MEMBERS", new Object[] { base.getId(), RemoveMembersRemoteTransaction.this.membersToRemove }));
		}

		try {
			// if discard is false, the dimensions are still processed
			// but the members are not removed from the warehouse
			List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> cubeDimensions = base.getCube().getDimensions();

			if (discard) {
				// Remove select members from warehouse
				RemovalDimensionsTask task = new RemovalDimensionsTask(cubeDimensions, membersToRemove);
				removals = task.invoke();
			} else {
				// We do NOT remove the members from the warehouse, but we need the task to populate the structures, i.e. mergedDimensions variable
				FakeRemovalDimensionsTask task = new FakeRemovalDimensionsTask(cubeDimensions, membersToRemove);
				// Every dimension is still added to mergedDimensions, but the returned list is
				// empty. No hierarchy counts as removed and schemaChanged is never set.
				removals = task.invoke();
			}
		} catch (Exception e) {
			// Any failure in either task is rethrown as a MergeException that names the local
			// address and the members involved.
			String message = MessageUtil.formMessage("activepivot-distribution", "EXC_TRANSACTION_REMOVE_MEMBERS", new Object[] { base.messenger.getAddressAsString(), this.membersToRemove });
			throw new MergeException(message, e);
		}

		{
			// We need to know to which cubes remove membersToRemove was send.
			Map<String, String> remotePivotIdByRemoteAddress = new HashMap<String, String>();
			// Gather the pivotId for each remote we distribute this management command
			for (Map.Entry<String, String> entry : remotePivotIdByAddress.entrySet()) {
				// Only addresses being removed are kept for the transaction info. This must run
				// before the loop below deletes these same entries from remotePivotIdByAddress, or
				// the map would come out empty.
				if (membersToRemove.contains(entry.getKey())) {
					remotePivotIdByRemoteAddress.put(entry.getKey(), entry.getValue());
				}
			}

			infoBuilder = new ActivePivotRemoteTransactionInfoBuilder(IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType.REMOVE, null, remotePivotIdByRemoteAddress, viewId, null);
		}

		// Unregister members content
		for (String dataCubeAddress : membersToRemove) {
			remotePivotIdByAddress.remove(dataCubeAddress);

			// clean up the translator factory structures
			if (discard) {
				// The translator factory for an address is deleted only when its data is
				// discarded. The address is unregistered in both cases.
				base.locationTranslatorFactories.deleteFactory(dataCubeAddress);
			}
		}

		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.log(
					Level.FINE,
					MessageUtil.formMessage(
							"activepivot-distribution",
							"END_REMOVE_MEMBERS",
							new Object[] { base.getId(), membersToRemove, System.currentTimeMillis() - start }));
		}
	}

	@Override
	public boolean shouldResetContinousQueries() {
		// Continuous queries are always reset after a member removal.
		return true;
	}

	@Override
	public void updateCubeIfNecessary() throws QuartetException {
		// Update the cube structure
		super.updateCubeIfNecessary();

		// Update the distributed pivot
		base.localityIdentifierFactory.removeMembersFromCube(
				membersToRemove,
				DistributedMessagesDescription.toMultiVersionHierarchiesDescriptions(base.getCube().getDimensions()),
				this.viewId,
				this.discard);

	}

	/**
	 * Task to implement the removal on each dimension of the Cube
	 *
	 */
	protected class RemovalDimensionsTask extends CancellableRecursiveTask<List<IHierarchy>> {
		private static final long serialVersionUID = 1L;

		/** Dimensions to remove the members from */
		protected final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mainDimensions;

		/** SubCubes to remove */
		protected final Set<String> membersToRemove;

		/**
		 * Constructor.
		 *
		 * @param mainDimensions Dimensions to remove the members from
		 * @param membersToRemove SubCubes to remove
		 */
		public RemovalDimensionsTask(
				final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mainDimensions,
				Set<String> membersToRemove) {
			this.mainDimensions = mainDimensions;
			this.membersToRemove = membersToRemove;
		}

		@Override
		protected List<IHierarchy> compute() {
			int numHierarchies = base.getCube().getHierarchies().size();
			// Pre-allocate to avoid concurrency issues
			List<IHierarchy> removals = QfsLists.createList(numHierarchies);

			List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mergedDimensions = RemoveMembersRemoteTransaction.this.mergedDimensions;

			for (IMultiVersionDimension<? extends IMultiVersionHierarchy> mainDimension : mainDimensions) {
				// The cube dimensions are distributed dimensions
				Collection<String> contributors = new ArrayList<>(((IMultiVersionDistributedDimension) mainDimension).getContributors());
				// Only keep dimensions which still have contributors
				contributors.removeAll(membersToRemove);
				// The dimension with ordinal 0 is never dropped whole, even when no contributor
				// remains. Any other dimension whose contributors are all being removed has every
				// hierarchy recorded as removed and is left out of mergedDimensions.
				if (mainDimension.getDimensionInfo().getOrdinal() != 0 && contributors.isEmpty()) {
					// All dimension's hierarchies get removed
					for (IMultiVersionHierarchy hier : mainDimension.getHierarchies()) {
						List<? extends IMember> members = hier.retrieveMembers(new Object[] { null });
						// Results are stored by hierarchy ordinal, so the list must already be
						// sized to the cube's hierarchy count for set() to work.
						removals.set(hier.getOrdinal(), hier.cloneWithMembers(members));
					}
				} else {
					// Incremental management
					boolean schemaChange = ((IMultiVersionDistributedDimension) mainDimension).removeMembers(membersToRemove, removals);
					if (schemaChange) {
						RemoveMembersRemoteTransaction.this.schemaChanged = true;
					}

					mergedDimensions.add(mainDimension);
				}
			}

			// When dimensions have been removed, the schema has changed
			if (mergedDimensions.size() != mainDimensions.size()) {
				RemoveMembersRemoteTransaction.this.schemaChanged = true;
			}

			return removals;
		}

	}

	/**
	 * A fake task that simply initialises the mergedDimensions variable without modifying the dimensions or warehouse
	 * 
	 * @see RemoveMembersRemoteTransaction.RemovalDimensionsTask
	 */
	protected class FakeRemovalDimensionsTask extends CancellableRecursiveTask<List<IHierarchy>> {
		private static final long serialVersionUID = 1L;

		/** Dimensions to remove the members from */
		protected final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mainDimensions;

		/**
		 * Constructor.
		 *
		 * @param mainDimensions Dimensions to remove the members from
		 * @param membersToRemove SubCubes to remove (Not used, but included for consistency)
		 */
		public FakeRemovalDimensionsTask(final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mainDimensions,
				Set<String> membersToRemove) {
			this.mainDimensions = mainDimensions;
		}

		@Override
		protected List<IHierarchy> compute() {
			// Every dimension is copied unchanged, so mergedDimensions matches the cube's
			// dimension list one for one.
			for (IMultiVersionDimension<? extends IMultiVersionHierarchy> mainDimension : this.mainDimensions) {

				// simply copy the dimensions directly to the `mergedDimensions` list
				RemoveMembersRemoteTransaction.this.mergedDimensions.add(mainDimension);
			}

			// the removal list is empty: no member is removed from the warehouse
			return Collections.emptyList();
		}
	}


}
