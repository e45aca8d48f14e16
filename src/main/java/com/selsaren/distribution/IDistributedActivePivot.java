package com.selsaren.distribution;

import com.selsaren.messenger.IDistributedMessenger;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.distribution.ILocationTranslator;

import java.util.Map;
import java.util.Properties;

public interface IDistributedActivePivot extends IActivePivot {
	/**
	 * {@inheritDoc}
	 */
	@Override
	IDistributedActivePivotContext getContext();

	/**
	 * Type of data replication policies.
	 */
	public enum DataReplication {
		/**
		 * Every cluster node contains a copy of the whole data set.
		 */
		REPLICATE,
		/**
		 * Used by ActivePivotPaginator. Not suitable for generic use.
		 */
		REPLICATE_ON_SLICER,
		/**
		 * No data is replicated.
		 */
		NO_REPLICATION,
	}

	/**
	 * @return the data replication policy
	 */
	DataReplication getDataReplicationPolicy();

	/**
	 * @return the messenger used by the cube
	 */
	IDistributedMessenger<IActivePivotSession> getMessenger();

	/**
	 * @return the {@link ILocalityIdentifier}
	 */
	ILocalityIdentifier getLocalityIdentifier();

	/**
	 * Creates a {@link ILocationTranslator}.
	 *
	 * @param address The name of the address to translate.
	 * @return the {@link ILocationTranslator}
	 */
	ILocationTranslator createLocationTranslator(String address);

	/**
	 * @return the map of corresponding {@link com.syvirel.biz.pivot.IActivePivot} ids per address.
	 */
	Map<String, String> getRemotePivotIdByAddress();

	/**
	 * @return the map of corresponding application names per address.
	 */
	Map<String, String> getApplicationByAddress();

	/**
	 * @return the view ID of this ActivePivot distributed node.
	 */
	long getViewId();

	/**
	 * {@inheritDoc}
	 */
	@Override
	IDistributedActivePivotDescription getDescription();

	Properties getDistributedProperties();

    /**
     * @return if the applications are using measure names to apply the schema discovery.
     */
    boolean useApplicationMeasureNames();
}
