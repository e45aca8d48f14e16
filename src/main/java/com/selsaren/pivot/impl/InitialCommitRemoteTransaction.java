/*
 * Applies the first contribution that a newly discovered data cube sends to this query pivot,
 * within one remote transaction. compute first rejects a null contribution. It then attaches the
 * matching application definition to the distributed measures, records the application id in the
 * transaction properties, merges the contribution as an INITIAL merge, and builds the transaction
 * info that carries the data cube's address-to-id entry and view id. updateCubeIfNecessary must
 * run after compute because it reads the view id from that info. It registers a location
 * translator factory and the data cube's hierarchies against the query cube's own hierarchy
 * descriptions.
 */
package com.selsaren.pivot.impl;

import com.selsaren.distribution.IDistributedActivePivotTransaction;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.message.impl.DistributedMessagesDescription;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.hierarchy.measures.impl.IDistributedMeasureMember;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.util.MessageUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of a {@link IDistributedActivePivotTransaction} to synchronize a remote pivot in a cluster
 * described by another pivot when they discover each other.
 */
public class InitialCommitRemoteTransaction extends ACommitRemoteTransaction {

	private static final Logger DIST_LOGGER = MessagesDistribution.getLogger(InitialCommitRemoteTransaction.class);
	
	/** The application id of the data cube producing the contributions. */
	protected final String dataCubeApplicationId;
	/** The initial contribution of the data cube. */
	protected final List<? extends IDimension<? extends IHierarchy>> contributionsDelta;
	/**
	 * Hierarchy descriptions sent by the data cube; when this list is empty, updateCubeIfNecessary
	 * builds no location translator factory for the data cube.
	 */
	protected final List<? extends DistributedMessagesDescription.HierarchyDescription> dataCubeHierarchiesDescriptions;

	public InitialCommitRemoteTransaction(
			DistributedActivePivotBase base,
			Map<String, String> previousRemotePivotIdAddresses,
			String dataCubeAddress,
			String dataCubeId,
			String dataCubeApplicationId,
			List<? extends IDimension<? extends IHierarchy>> contributionsDelta,
			List<? extends DistributedMessagesDescription.HierarchyDescription> dataCubeHierarchiesDescriptions) {
		super(
				base,
				previousRemotePivotIdAddresses,
				dataCubeAddress,
				dataCubeId);
		this.dataCubeApplicationId = dataCubeApplicationId;
		this.contributionsDelta = contributionsDelta;
		this.dataCubeHierarchiesDescriptions = dataCubeHierarchiesDescriptions;
	}

	public void compute(IEpoch epoch, long viewId, Properties properties) throws MergeException {
		// Start time, used only to report the elapsed milliseconds in the closing FINE log
		// message.
		final long start = System.currentTimeMillis();
		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.log(
					Level.FINE,
					MessageUtil.formMessage(
							"activepivot-distribution", //$NON-NLS-1$
							"START_APPLY_INITIAL_MESSAGE", //$NON-NLS-1$
							new Object[] { this.base.getId(), this.dataCubeId }));
		}

		// A null contribution is rejected, but an empty list is accepted; it is merged like any
		// other and only skips application injection.
		if (this.contributionsDelta == null) {
			throw new IllegalStateException(
					this.getClass().getSimpleName()
							+ " has received a null contribution during an initial discovery."); //$NON-NLS-1$
		}

		// injectApplication reads element 0 of the contribution, so it is only reached with a
		// non-empty list.
		if (this.dataCubeApplicationId != null && !this.contributionsDelta.isEmpty()) {
			injectApplication(this.dataCubeApplicationId);
		}

		// A caller-supplied Properties object is modified in place; a new one is created only when
		// none is given, so the APPLICATION_ID entry is visible to the caller.
		final Properties props = properties == null ? new Properties() : properties;
		if (this.dataCubeApplicationId != null) {
			props.setProperty("APPLICATION_ID", this.dataCubeApplicationId); //$NON-NLS-1$
		}

		// The merge takes a list of contributions, so the single initial contribution is wrapped
		// in a one-element list.
		this.mergeDimensionsInCube(
				IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType.INITIAL,
				Collections.singletonList(this.contributionsDelta),
				null,
				epoch,
				null);
		// infoBuilder is assigned only after the merge succeeds, so a MergeException leaves it
		// unset; updateCubeIfNecessary later reads its viewId.
		this.infoBuilder = new ARemoteTransaction.ActivePivotRemoteTransactionInfoBuilder(
				IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType.INITIAL,
				null,
				Collections.singletonMap(this.dataCubeAddress, this.dataCubeId),
				viewId,
				props);

		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.log(
					Level.FINE,
					MessageUtil.formMessage(
							"activepivot-distribution", //$NON-NLS-1$
							"END_APPLY_INITIAL_MESSAGE", //$NON-NLS-1$
							new Object[] {
									this.base.getId(),
									this.dataCubeId,
									(System.currentTimeMillis() - start) }));
		}
	}

	/**
	 * Scans the cluster's application definitions linearly and keeps the first one whose id equals
	 * applicationId. With no list or no match, nothing changes. Otherwise every distributed
	 * measure member of the first contributed dimension's default hierarchy is given that
	 * definition. A default hierarchy that is not a measure hierarchy makes the cast fail.
	 */
	protected void injectApplication(String applicationId) {
		IQueryClusterDefinition.IDistributedApplicationDefinition application = null;
		final List<? extends IQueryClusterDefinition.IDistributedApplicationDefinition> applications = this.base.distributionDescription.getClusterDefinition().getApplications();
		if (applications != null) {
			for (final IQueryClusterDefinition.IDistributedApplicationDefinition app : applications) {
				if (applicationId.equals(app.getApplicationId())) {
					application = app;
					break;
				}
			}
		}

		if (application == null) {
			return;
		}

		final IMeasureHierarchy measureHierarchy = (IMeasureHierarchy) this.contributionsDelta.get(0).getDefaultHierarchy();
		for (final IMeasureMember measure : measureHierarchy.retrieveMembers()) {
			if (measure instanceof IDistributedMeasureMember) {
				((IDistributedMeasureMember) measure).setApplication(application);
			}
		}
	}

	@Override
	public void updateCubeIfNecessary() throws QuartetException {
		// The query cube's hierarchies are described only after the parent update has run, so the
		// descriptions reflect the cube as it stands at that point.
		super.updateCubeIfNecessary();
		final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions = this.base.getCube().getDimensions();
		final List<? extends DistributedMessagesDescription.HierarchyDescription> queryCubeHierachiesDescription = DistributedMessagesDescription.toMultiVersionHierarchiesDescriptions(dimensions);

		// The translator from data cube locations to query cube locations is created only when the
		// data cube actually sent hierarchy descriptions.
		if (!this.dataCubeHierarchiesDescriptions.isEmpty()) {
			this.base.locationTranslatorFactories.createFactory(
					this.dataCubeAddress,
					this.dataCubeHierarchiesDescriptions,
					queryCubeHierachiesDescription,
					this.base.getDataReplicationPolicy());
		}

		// The new data cube is always registered with the locality identifier factory, using the
		// hierarchies extracted from the contribution and the view id that compute recorded.
		this.base.localityIdentifierFactory.addNewDataCube(
				HierarchiesUtil.extractHierarchies(this.contributionsDelta),
				queryCubeHierachiesDescription,
				this.dataCubeAddress,
				this.dataCubeApplicationId,
				this.infoBuilder.viewId);
	}
}
