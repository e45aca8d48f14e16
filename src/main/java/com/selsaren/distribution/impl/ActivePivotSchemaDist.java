/*
 * Extends the pivot schema so it also owns distributed multi-version pivots, each created from its
 * description through a registered plugin factory while the schema is being constructed. Lifecycle
 * methods drive both kinds of pivot from the same call: init and start handle plain pivots first
 * and distributed ones second, while stop unregisters the datastore selection and then stops
 * distributed pivots before plain ones. Id sets, pivot lookup, the schema description and
 * monitored children each combine the inherited pivots with the distributed map, and lookup
 * prefers a plain pivot when both kinds share an id.
 */
package com.selsaren.distribution.impl;

import com.selsaren.distribution.IMultiVersionDistributedActivePivot;
import com.selsaren.store.impl.DatastoreSelectionSession;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;
import com.syvirel.biz.pivot.impl.ActivePivotSchema;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.types.IFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * Specialization of {@link ActivePivotSchema} supporting distributed multi version active pivots.
 *
 */
@QuartetExtendedPluginValue(intf = IActivePivotSchema.class, key = ActivePivotSchemaDist.PLUGIN_KEY)
public class ActivePivotSchemaDist extends ActivePivotSchema {

	private static final long serialVersionUID = 1L;

	/**
	 * Holder of a distributed active pivot and its description
	 *
	 */
	public static class DistributedActivePivotContainer {
		/** Description */
		protected final IDistributedActivePivotInstanceDescription description;

		/** Instance */
		protected IMultiVersionDistributedActivePivot instance;

		/**
		 * Constructor
		 * @param description the description of the distributed pivot
		 */
		public DistributedActivePivotContainer(IDistributedActivePivotInstanceDescription description) {
			this.description = description;
		}

		/**
		 * Creation of the pivot
		 */
		protected void createPivot() {

			// The factory is looked up under the fixed key "ACTIVEPIVOT_DISTRIBUTED"; a null
			// result means no plugin is registered there, and the runtime exception then aborts
			// the schema constructor that triggered the build.
			IFactory<IMultiVersionDistributedActivePivot> factory = Registry
					.getExtendedPlugin(IMultiVersionDistributedActivePivot.class).valueOf("ACTIVEPIVOT_DISTRIBUTED");

			if (factory == null) {
				throw new QuartetRuntimeException("ACTIVEPIVOT_DISTRIBUTED does not exist.");
			} else {
				instance = factory.create(description);
			}

		}

		/**
		 * @return the instance
		 */
		public IMultiVersionDistributedActivePivot getInstance() {
			// Returns null until createPivot has run; containers made through the builder have
			// already called it, so their instance is set.
			return instance;
		}

		public IDistributedActivePivotInstanceDescription getDescription() {
			return description;
		}

	}

	/**
	 * Being an inner class, a builder needs an enclosing schema instance; build creates the
	 * container and its pivot in one step, so every container stored by the constructor already
	 * holds an instance.
	 */
	public class DistributedActivePivotContainerBuilder {
		/** Description */
		protected final IDistributedActivePivotInstanceDescription description;

		protected DistributedActivePivotContainerBuilder(
				IDistributedActivePivotInstanceDescription description) {
			this.description = description;
		}

		public DistributedActivePivotContainer build() {
			DistributedActivePivotContainer container = new DistributedActivePivotContainer(this.description);
			container.createPivot();
			return container;
		}
	}

	/** Plugin key */
	public static final String PLUGIN_KEY = "ActivePivotSchemaDist";

	/** Pivots */
	protected final Map<String, DistributedActivePivotContainer> distributedActivePivots;

	/**
	 * Constructor.
	 *
	 * @param id the ID of the new object.
	 * @param activePivots the {@link IMultiVersionActivePivot} held by the schema.
	 * @param distributionDescriptions The description of the distributed Active pivots
	 * @param selectionDescription Description of the source of data
	 */
	public ActivePivotSchemaDist(
			String id,
			Map<String, ActivePivotContainer> activePivots,
			List<? extends IDistributedActivePivotInstanceDescription> distributionDescriptions,
			DatastoreSelectionSession datastore,
			ISelectionDescription selectionDescription) {
		super(id, activePivots, datastore, selectionDescription);

		// Build the distributed pivots, keeping the order of their descriptions
		final Map<String, DistributedActivePivotContainer> distributedActivePivots = new LinkedHashMap<String, DistributedActivePivotContainer>();
		// A later description with an id already seen replaces the earlier container in the map,
		// although both pivots were created; the entry keeps the position of the first insertion.
		for (IDistributedActivePivotInstanceDescription distributionDescription : distributionDescriptions) {
			distributedActivePivots.put(
					distributionDescription.getId(),
					new DistributedActivePivotContainerBuilder(distributionDescription).build());
		}
		this.distributedActivePivots = distributedActivePivots;
	}

	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public Set<String> getPivotIds() {
		// Distributed ids are added to the set the parent returns, so an id present in both maps
		// appears once.
		Set<String> result = super.getPivotIds();
		result.addAll(this.distributedActivePivots.keySet());
		return result;
	}

	protected void doInit(IAgent.State previousState, Properties props)
			throws AgentException {
		// The properties are kept on the schema first, then the same object is passed to every
		// plain and distributed pivot.
		this.properties = props;

		// Init each pivot
		for (ActivePivotContainer pivotContainer : this.activePivots.values()) {
			pivotContainer.getInstance().init(props);
		}
		// Init each distributed pivot
		for (DistributedActivePivotContainer pivotContainer : this.distributedActivePivots.values()) {
			pivotContainer.getInstance().init(props);
		}

		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "INFO_INITIALIZED", this.getId());
	}

	protected void doStart(IAgent.State previousState) throws AgentException {
		try {
			// Start each pivot
			for (ActivePivotContainer pivotContainer : this.activePivots.values()) {
				// Pivots already in the STARTED state are skipped, so calling start again does not
				// restart them.
				if (pivotContainer.getInstance().getStatus() != IAgent.State.STARTED) {
					pivotContainer.getInstance().start();
				}
			}
			// Start each distributed pivot
			for (DistributedActivePivotContainer pivotContainer : this.distributedActivePivots.values()) {
				if (pivotContainer.getInstance().getStatus() != IAgent.State.STARTED) {
					pivotContainer.getInstance().start();
				}
			}

		} catch (AgentException e) {
			// Agent exceptions pass through unchanged; any other failure is wrapped with the
			// start-schema error code and the schema id, so callers only ever see an
			// AgentException.
			throw e;
		} catch (Exception e) {
			throw new AgentException(e,
					"activepivot-core",
					"EXC_START_SCHEMA",
					new Object[] { this.getId(), Integer.valueOf(1) });
		}

		if (logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, "INFO_STARTED", this.getId());
	}

	protected void doStop(IAgent.State previousState) throws AgentException {
		try {
			// Unregister the datastore selection
			unregisterDatastoreSelection();

			// Stop each distributed pivot
			for (DistributedActivePivotContainer distributedPivotContainer : this.distributedActivePivots.values()) {
				// Distributed pivots stop before plain ones, the reverse of the start order; if
				// one stop fails, the loop ends there and the remaining pivots are left running.
				if (distributedPivotContainer.instance.getStatus() != IAgent.State.STOPPED) {
					distributedPivotContainer.instance.stop();
				}
			}

			// Stop each pivot
			for (ActivePivotContainer pivotContainer : this.activePivots.values()) {
				if (pivotContainer.getInstance().getStatus() != IAgent.State.STOPPED) {
					pivotContainer.getInstance().stop();
				}
			}

		} catch (AgentException e) {
			throw e;
		} catch(Exception e) {
			// Unlike start, other failures here are wrapped without a specific error code.
			throw new AgentException(e);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "INFO_STOPPED", this.getId());
		}

	}

	public IMultiVersionActivePivot retrieveActivePivot(String id) {
		ActivePivotContainer container = this.activePivots.get(id);
		// A plain pivot wins when both maps hold the same id; null is returned when neither has
		// it.
		if (container == null) {
			final DistributedActivePivotContainer distributedContainer = this.distributedActivePivots.get(id);
			return distributedContainer == null ? null : distributedContainer.getInstance();
		} else {
			return container.getInstance();
		}
	}

	/**
	 * @return The {@link DistributedActivePivotContainer} of the distributed Active Pivot that have the given ID.
	 */
	public DistributedActivePivotContainer retrieveDistributedActivePivotContainer(String id) {
		return this.distributedActivePivots.get(id);
	}

	@Override
	public IActivePivotSchemaDescription getDescription() {
		// The description returned by the parent is updated in place, replacing its distributed
		// pivot list with one built in the map's insertion order.
		final IActivePivotSchemaDescription desc = super.getDescription();
		final List<IDistributedActivePivotInstanceDescription> distributedPivots = new ArrayList<>();
		for (DistributedActivePivotContainer distributedPivot : this.distributedActivePivots.values()) {
			distributedPivots.add(distributedPivot.getDescription());
		}
		desc.setDistributedActivePivotInstanceDescriptions(distributedPivots);
		return desc;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {

		final Map<String, IMonitoredComponent> superChildren = super.getMonitoredChildren();

		// Keep track of distributed pivots instances
		final Map<String, IMonitoredComponent> children = new HashMap<>();
		for (Map.Entry<String, DistributedActivePivotContainer> entry : this.distributedActivePivots.entrySet()) {
			final IMultiVersionActivePivot pivot = entry.getValue().getInstance();
			// Only instances implementing the monitored interface are reported; other distributed
			// pivots are left out of the children.
			if (pivot instanceof IMonitoredComponent)
				children.put(entry.getKey(), (IMonitoredComponent) pivot);
		}

		// Add all the children
		superChildren.putAll(children);

		return superChildren;
	}

	@Override
	public String toString() {
		// Only the class name and the schema id are printed, not the pivots it holds.
		return getClass().getSimpleName() + " [id=" + id + "]";
	}

}
