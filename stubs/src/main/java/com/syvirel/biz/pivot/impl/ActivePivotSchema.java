// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.impl;

import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.impl.DatastoreSelectionSession;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotSchemaDescription;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.impl.AAtomicAgent;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A schema: cubes that read the facts of one datastore selection. Once started, each commit of the datastore is
 * committed by every started cube of the schema, in an epoch of the id of the datastore version.
 */
public class ActivePivotSchema extends AAtomicAgent implements IActivePivotSchema {

	protected final Logger logger = Logger.getLogger(getClass().getName());

	protected final String id;
	protected final Map<String, ActivePivotContainer> activePivots;
	protected final DatastoreSelectionSession datastore;
	protected final ISelectionDescription selectionDescription;
	/** Commits the cubes on each commit of the datastore, while registered. */
	protected final Consumer<IDatastoreVersion> datastoreListener = this::commitPivots;

	/** A cube of the schema. */
	public static class ActivePivotContainer {

		protected final IMultiVersionActivePivot instance;

		public ActivePivotContainer(IMultiVersionActivePivot instance) {
			this.instance = instance;
		}

		public IMultiVersionActivePivot getInstance() {
			return instance;
		}
	}

	public ActivePivotSchema(String id, Map<String, ActivePivotContainer> activePivots, DatastoreSelectionSession datastore,
			ISelectionDescription selectionDescription) {
		this.id = id;
		this.activePivots = new LinkedHashMap<>(activePivots);
		this.datastore = datastore;
		this.selectionDescription = selectionDescription;
	}

	public String getId() {
		return id;
	}

	/** @return a new set of the ids of the cubes */
	@Override
	public Set<String> getPivotIds() {
		return new LinkedHashSet<>(activePivots.keySet());
	}

	@Override
	public IMultiVersionActivePivot retrieveActivePivot(String pivotId) {
		final ActivePivotContainer container = activePivots.get(pivotId);
		return container == null ? null : container.getInstance();
	}

	/** @return a new description of the schema, from the descriptions of its cubes */
	public IActivePivotSchemaDescription getDescription() {
		final Map<String, IActivePivotDescription> descriptions = new LinkedHashMap<>();
		activePivots.forEach((pivotId, container) -> descriptions.put(pivotId, container.getInstance().getDescription()));
		return new ActivePivotSchemaDescription(descriptions);
	}

	/** @return a new map of the cubes that can be monitored, by id */
	@SuppressWarnings("rawtypes")
	public Map getMonitoredChildren() {
		final Map<String, IMonitoredComponent> children = new HashMap<>();
		activePivots.forEach((pivotId, container) -> {
			if (container.getInstance() instanceof IMonitoredComponent) {
				children.put(pivotId, (IMonitoredComponent) container.getInstance());
			}
		});
		return children;
	}

	@Override
	protected void doInit(IAgent.State previousState, Properties props) throws AgentException {
		this.properties = props;
		for (ActivePivotContainer container : activePivots.values()) {
			container.getInstance().init(props);
		}
	}

	@Override
	protected void doStart(IAgent.State previousState) throws AgentException {
		for (ActivePivotContainer container : activePivots.values()) {
			if (container.getInstance().getStatus() != IAgent.State.STARTED) {
				container.getInstance().start();
			}
		}
		if (datastore != null) {
			datastore.addListener(datastoreListener);
		}
	}

	@Override
	protected void doStop(IAgent.State previousState) throws AgentException {
		unregisterDatastoreSelection();
		for (ActivePivotContainer container : activePivots.values()) {
			if (container.getInstance().getStatus() != IAgent.State.STOPPED) {
				container.getInstance().stop();
			}
		}
	}

	/** Stops committing the cubes on the commits of the datastore. */
	protected void unregisterDatastoreSelection() {
		if (datastore != null) {
			datastore.removeListener(datastoreListener);
		}
	}

	/** Commits the open transaction of each started cube, which reads the facts of that datastore version. */
	protected void commitPivots(IDatastoreVersion version) {
		for (ActivePivotContainer container : activePivots.values()) {
			final IMultiVersionActivePivot pivot = container.getInstance();
			if (pivot.getStatus() == IAgent.State.STARTED && pivot.getOrCreateTransaction() != null) {
				try {
					pivot.commit(new Epoch(version.getEpochId()));
				} catch (RuntimeException e) {
					logger.log(Level.WARNING, "The cube " + pivot.getId() + " of the schema " + id + " could not commit the datastore epoch "
							+ version.getEpochId(), e);
				}
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
