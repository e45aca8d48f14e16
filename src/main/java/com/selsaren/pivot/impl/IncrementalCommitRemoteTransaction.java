package com.selsaren.pivot.impl;

import com.selsaren.distribution.IDistributedActivePivotTransaction;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.fwk.util.MessageUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Distributed active pivot remote transaction applying an extra {@link com.selsaren.multiversion.IEpoch commit} received from remote.
 */
public class IncrementalCommitRemoteTransaction extends ACommitRemoteTransaction {

	private static final Logger DIST_LOGGER = MessagesDistribution.getLogger(IncrementalCommitRemoteTransaction.class);

	/**
	 * Constructor.
	 *
	 * @param base The pivot this transaction applies upon
	 * @param previousRemotePivotIdAddresses The data cube ids by address accumulated so far
	 * @param dataCubeAddress The address of the data cube from which this remote commit was received
	 * @param dataCubeId The id of the data cube from which this remote commit was received
	 */
	public IncrementalCommitRemoteTransaction(
			final DistributedActivePivotBase base,
			final Map<String, String> previousRemotePivotIdAddresses,
			final String dataCubeAddress,
			final String dataCubeId) {
		super(base, previousRemotePivotIdAddresses, dataCubeAddress, dataCubeId);
	}

	/**
	 * Apply the remote commit.
	 *
	 * @param contributionDeltaList The delta between the network on the remote node and the network that have just been applied on the local node, possibly as a succession of multiple deltas.
	 * @param removalDeltaList the removals delta
	 * @param removedLocationsExpanderFactory expander factory of the removed locations, may be <code>null</code>
	 * @param epoch The commit to apply
	 * @param viewId the view id
	 * @param properties the distributed properties
	 */
	public void compute(
			final List<List<? extends IDimension<? extends IHierarchy>>> contributionDeltaList,
			final List<List<? extends IDimension<? extends IHierarchy>>> removalDeltaList,
			ILocationExpanderFactory removedLocationsExpanderFactory,
			final IEpoch epoch,
			final long viewId,
			final Properties properties) throws MergeException {
		final long start = System.currentTimeMillis();
		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.log(Level.FINE, MessageUtil.formMessage(
					"activepivot-distribution",
					"START_APPLY_REMOTE_COMMIT",
					this.base.getId(),
					this.dataCubeId,
					epoch));
		}
		this.collectorRemovedMembers = (removedLocationsExpanderFactory == null);
		
		final int nTransactions = contributionDeltaList != null ?
				contributionDeltaList.size() : (removalDeltaList != null ? removalDeltaList.size() : 0);

		for (int i = 0; i < nTransactions; i++) {
			final List<? extends IDimension<? extends IHierarchy>> contributionsDelta = contributionDeltaList != null ? contributionDeltaList.get(i) : null;
			final List<? extends IDimension<? extends IHierarchy>> removalsDelta = removalDeltaList != null ? removalDeltaList.get(i) : null;
			
			final List<IHierarchy> hierContrib = contributionsDelta != null ? HierarchiesUtil.extractHierarchies(contributionsDelta) : null;
			final List<IHierarchy> hierRemoval = removalsDelta != null ? HierarchiesUtil.extractHierarchies(removalsDelta) : null;

			// Validate the delta hierarchies
			this.base.localityIdentifierFactory.validateAndContributeHierarchies(
					hierContrib,
					hierRemoval,
					this.dataCubeAddress,
					viewId);
		}

		// Merge with the deltas sent from the remote node.
		this.mergeDimensionsInCube(
				IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType.REMOTE,
				contributionDeltaList,
				removalDeltaList,
				epoch,
				properties);


		this.infoBuilder = new ARemoteTransaction.ActivePivotRemoteTransactionInfoBuilder(
				IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType.REMOTE,
				removedLocationsExpanderFactory,
				Collections.singletonMap(this.dataCubeAddress, this.dataCubeId),
				viewId,
				properties);

		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.log(Level.FINE, MessageUtil.formMessage(
					"activepivot-distribution",
					"END_APPLY_REMOTE_COMMIT",
					this.base.getId(),
					this.dataCubeId,
					epoch,
					System.currentTimeMillis() - start));
		}
	}

}
