/*
 * Multiversion pivot whose state lives in a DataActivePivotBase built from the id, description,
 * cluster definitions and datastore. Its accessors cast that base and forward to it. It registers
 * under the same plugin key that getType reports, and it adds its distributed messenger to the
 * monitored children.
 */
package com.selsaren.pivot.impl;

import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.List;
import java.util.Map;

/**
 * Specific DataActivePivot instances (part of the cluster definition).
 * 
 */
@QuartetExtendedPluginValue(intf = IMultiVersionActivePivot.class, key = "ActivePivot-NEXT_DIST")
public class MultiVersionDataActivePivot extends MultiVersionActivePivot implements IMultiVersionActivePivot {

	/** SerialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with creation information.
	 * 
	 * @param id the pivot Id
	 * @param description the pivot description
	 * @param clusterDefinitions the list of cluster definition
	 * @param datastore the datastore
	 */
	public MultiVersionDataActivePivot(
			String id,
			IActivePivotDescription description,
			List<IDataClusterDefinition> clusterDefinitions,
			IFilteredDatastoreSelectionSession datastore) {
		super(new DataActivePivotBase(
				id,
				description,
				clusterDefinitions,
				datastore));
	}

	@Override
	public DataActivePivotBase getBase() {
		// The constructor always installs a DataActivePivotBase, and this cast relies on it.
		return (DataActivePivotBase) this.base;
	}

	/**
	 * @return the application id
	 */
	public String getApplicationId() {
		return getBase().getApplicationId();
	}

	public IDistributedMessenger<IActivePivotSession> getMessenger() {
		return getBase().getMessenger();
	}

	public String getType() {
		// Same string as the plugin key declared on the class annotation.
		return "ActivePivot-NEXT_DIST";
	}

	@Override
	public Map<String, IMonitoredComponent> getMonitoredChildren() {
		// The map returned by the parent is extended in place. The messenger key includes the
		// cluster id, for example DistributedMessenger-c1 for a cluster with id c1.
		final Map<String, IMonitoredComponent> monitoredChildren = super.getMonitoredChildren();
		final String clusterId = getBase().getClusterDefinition().getId();
		monitoredChildren.put("DistributedMessenger-" + clusterId, getMessenger());
		return monitoredChildren;
	}

}
