package com.selsaren.pivot.impl;

import com.selsaren.distribution.IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType;
import com.selsaren.distribution.impl.ActivePivotRemoteTransactionInfo;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.fwk.QuartetException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A change that the data cubes bring to the query cube, applied in the transaction of the query cube: the dimensions
 * it merges are committed with the transaction, the cube is rebuilt when its schema changes, and the transaction info
 * tells the listeners of the query cube what changed.
 */
public abstract class ARemoteTransaction {

	/** The base of the query cube */
	protected final DistributedActivePivotBase base;
	/** The id of the data cube at each address, as the transaction leaves it */
	protected final Map<String, String> remotePivotIdByAddress;
	/** The dimensions of the query cube once the change is merged */
	protected final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mergedDimensions = new ArrayList<>();
	/** Whether the change adds or removes hierarchies or dimensions */
	protected boolean schemaChanged;
	/** Builds the transaction info, once the transaction has been computed */
	protected ActivePivotRemoteTransactionInfoBuilder infoBuilder;
	/** What the transaction changed, once it is committed */
	protected ActivePivotRemoteTransactionInfo transactionInfo;

	/**
	 * Constructor.
	 *
	 * @param base The base of the query cube
	 * @param remotePivotIdByAddress The id of the data cube at each address before the transaction
	 */
	public ARemoteTransaction(DistributedActivePivotBase base, Map<String, String> remotePivotIdByAddress) {
		this.base = base;
		this.remotePivotIdByAddress = remotePivotIdByAddress;
	}

	/**
	 * Commits the merged dimensions.
	 *
	 * @param epoch The epoch of the new version of the query cube
	 */
	public void commit(IEpoch epoch) {
		for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension : mergedDimensions) {
			dimension.commit(epoch);
		}
	}

	/**
	 * Rebuilds the cube if its schema changed, and updates the location translators.
	 *
	 * @throws QuartetException if the cube cannot be rebuilt
	 */
	public void updateCubeIfNecessary() throws QuartetException {
		base.updateCubeIfNecessary(mergedDimensions, schemaChanged);
	}

	/**
	 * @return Whether the change adds or removes hierarchies or dimensions
	 */
	public boolean hasSchemaChanged() {
		return schemaChanged;
	}

	/**
	 * @return Whether the continuous queries must be computed again from scratch
	 */
	public boolean shouldResetContinousQueries() {
		return schemaChanged;
	}

	/**
	 * Builds the info of the committed transaction.
	 *
	 * @param epoch The epoch of the new version
	 * @param newMembers The members added, per hierarchy
	 * @param deletedMembers The members removed, per hierarchy
	 * @param removals The removed members of each hierarchy, by ordinal
	 */
	public void buildTransactionInfo(IEpoch epoch, Map<IHierarchy, List<? extends IMember>> newMembers, Map<IHierarchy, List<? extends IMember>> deletedMembers,
			List<IHierarchy> removals) {
		this.transactionInfo = infoBuilder.build(base.getCube().getHierarchies(), epoch, newMembers, deletedMembers, removals, shouldResetContinousQueries(),
				hasSchemaChanged());
	}

	/**
	 * Holds what a remote transaction knows of its info before it is committed.
	 */
	public static class ActivePivotRemoteTransactionInfoBuilder {

		/** The kind of the remote transaction */
		protected final DistributedActivePivotTransactionInfoType type;
		/** Expands the locations whose data was removed, or <code>null</code> */
		protected final ILocationExpanderFactory removedLocationsExpanderFactory;
		/** The ids of the data cubes concerned, by address */
		protected final Map<String, String> remotePivotIdByRemoteAddress;
		/** The id of the view the change was sent in */
		protected final long viewId;
		/** The properties of the change */
		protected final Properties properties;

		/**
		 * Constructor.
		 *
		 * @param type The kind of the remote transaction
		 * @param removedLocationsExpanderFactory Expands the locations whose data was removed, or <code>null</code>
		 * @param remotePivotIdByRemoteAddress The ids of the data cubes concerned, by address
		 * @param viewId The id of the view the change was sent in
		 * @param properties The properties of the change
		 */
		public ActivePivotRemoteTransactionInfoBuilder(DistributedActivePivotTransactionInfoType type, ILocationExpanderFactory removedLocationsExpanderFactory,
				Map<String, String> remotePivotIdByRemoteAddress, long viewId, Properties properties) {
			this.type = type;
			this.removedLocationsExpanderFactory = removedLocationsExpanderFactory;
			this.remotePivotIdByRemoteAddress = remotePivotIdByRemoteAddress;
			this.viewId = viewId;
			this.properties = properties;
		}

		/**
		 * @return the info of the committed transaction
		 */
		protected ActivePivotRemoteTransactionInfo build(List<? extends IHierarchy> mainHierarchies, IEpoch epoch, Map<IHierarchy, List<? extends IMember>> newMembers,
				Map<IHierarchy, List<? extends IMember>> removedMembers, List<? extends IHierarchy> removals, boolean shouldResetCqEngine, boolean hasSchemaChanged) {
			return new ActivePivotRemoteTransactionInfo(type, mainHierarchies, newMembers, removedMembers, removals, removedLocationsExpanderFactory,
					remotePivotIdByRemoteAddress, epoch, viewId, shouldResetCqEngine, hasSchemaChanged, properties);
		}

	}

}
