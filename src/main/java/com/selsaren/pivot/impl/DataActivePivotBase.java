package com.selsaren.pivot.impl;

import com.selsaren.distribution.impl.MessengerUtil;
import com.selsaren.logging.MessagesCore;
import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.IDistributedAgent;
import com.selsaren.messenger.IInstanceDistributionManager;
import com.selsaren.messenger.impl.DataInstanceDistributionManager;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IClusterDefinition;
import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A data cube, part of a cluster.
 * <p>
 * It is made of the bare pivot, i.e. the {@link MultiVersionDataActivePivot}, and a messenger for the
 * transport layer.
 * <p>
 * A data cube is identified by an application id, which is used in the messenger. When none is set in
 * the cluster definition, the id of the cube is used.
 */
public class DataActivePivotBase extends ADistributedActivePivotBase {

	/** Class logger */
	static final Logger LOGGER = MessagesCore.getLogger(DataActivePivotBase.class);

	/** The cluster definition of the data cube. */
	protected IDataClusterDefinition clusterDefinition;

	/**
	 * Constructor
	 *
	 * @param id
	 * @param description
	 *            Pivot specifications
	 * @param clusterDefinitions
	 *            The cluster related information, the first one is used
	 * @param datastore
	 *            The datastore for this pivot
	 */
	public DataActivePivotBase(String id, IActivePivotDescription description, List<IDataClusterDefinition> clusterDefinitions,
			IFilteredDatastoreSelectionSession datastore) {
		super(id, description, clusterDefinitions, datastore);
		// Only the first definition is kept; an empty list makes get(0) throw.
		this.clusterDefinition = clusterDefinitions.get(0);
	}

	@Override
	protected MultiVersionDataActivePivot getMvPivot() {
		// The cast holds only while the base class builds a MultiVersionDataActivePivot.
		return (MultiVersionDataActivePivot) super.getMvPivot();
	}

	@Override
	protected void initDistribution() {
		// A null or empty application id falls back to the cube id, and the shared cluster
		// definition is changed in place.
		if (this.clusterDefinition.getApplicationId() == null || this.clusterDefinition.getApplicationId().isEmpty()) {

			LOGGER.log(Level.WARNING, "No application id has been set in the cluster definition " + this.clusterDefinition + " of the cube " + getId()
					+ ". The name of the cube will be used as application id: '" + getId() + '\'');
			this.clusterDefinition.setApplicationId(getId());
		}

		// The messenger is created only after the application id is resolved, and must exist
		// before initializeDistributedAgents, which reads its properties.
		this.messenger = MessengerUtil.createMessenger(this.mvPivot, IAddress.NodeType.DATA, this.clusterDefinition);

		// initialize the instance manager and distributed agents defined in the
		// messenger properties.
		initializeDistributedAgents(this.clusterDefinition);

		try {
			this.messenger.init(clusterDefinition.getMessengerDefinition().getProperties());
		} catch (AgentException ae) {
			throw new QuartetRuntimeException("Issue during messenger initialization.", ae);
		}

	}

	/**
	 * Initialize the instance distribution manager and all the distributed agent set in the properties of the messenger
	 *
	 * @param clusterDefinition
	 */
	protected void initializeDistributedAgents(IClusterDefinition clusterDefinition) {
		// initiate the distribution manager
		IInstanceDistributionManager manager = MessengerUtil.createInstanceDistributionManager(getMvPivot(),
				IAddress.NodeType.DATA,
				clusterDefinition);
		// The cast assumes the manager built for a DATA node is a DataInstanceDistributionManager;
		// any other type fails here with a ClassCastException.
		this.messenger.setMessageContext(DataInstanceDistributionManager.class, (DataInstanceDistributionManager) manager);
		registerDistributedAgent(manager);
		Properties properties = this.messenger.getProperties();
		// Without properties or an agents entry, only the instance distribution manager is
		// registered.
		if (properties == null || properties.get("agents") == null) {
			return;
		}

		// The agents property is a comma-separated list of plugin keys, each trimmed, so "a, b"
		// gives keys "a" and "b".
		String[] agentKeys = properties.getProperty("agents").split(",");
		for (int i = 0; i < agentKeys.length; ++i) {
			String agentKey = agentKeys[i].trim();

			IFactoryValue<IDistributedAgent> factory = Registry.getExtendedPlugin(IDistributedAgent.class).valueOf(agentKey);

			// An unknown key stops initialization, but agents registered earlier in the loop stay
			// registered.
			if (factory == null)
				throw new QuartetRuntimeException("Cannot find the " + IExtendedPluginValue.class + " with key " + agentKey);

			IDistributedAgent agent = factory.create(getMvPivot(), clusterDefinition);
			registerDistributedAgent(agent);
		}
	}

	/**
	 * autoStart defaults to true when the messenger definition does not set it.
	 */
	@Override
	protected void startMessenger() throws AgentException {
		// -- Start the messenger layer if auto start is enabled
		if (MessengerUtil.getPropertyValue(this.clusterDefinition.getMessengerDefinition(), "autoStart",
				true))
			this.messenger.start();
	}

	@Override
	protected void stopMessenger() throws AgentException {
		this.messenger.stop();
	}

	/**
	 * Get the associated application id, value given by the user of the API through the {@link IClusterDefinition}
	 *
	 * @return String application id
	 */
	public String getApplicationId() {
		return this.clusterDefinition.getApplicationId();
	}

	/**
	 * Get the cluster definition of the data cube
	 *
	 * @return the clusterDefinition
	 */
	public IDataClusterDefinition getClusterDefinition() {
		return this.clusterDefinition;
	}

	@Override
	public String toString() {
		return "Data ActivePivot [" + this.id + "]";
	}
}
