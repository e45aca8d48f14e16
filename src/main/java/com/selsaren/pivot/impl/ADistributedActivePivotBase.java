package com.selsaren.pivot.impl;

import com.selsaren.messenger.IDistributedAgent;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;
import com.syvirel.biz.pivot.impl.ActivePivotBase;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.List;

/**
 * The base of a distributed cube, data cube or query cube: it holds the messenger that joins the cube to its cluster,
 * creates it when the cube is initialized, starts it with the cube and stops it with the cube.
 */
public abstract class ADistributedActivePivotBase extends ActivePivotBase {

	/** The messenger of the cube */
	protected IDistributedMessenger<IActivePivotSession> messenger;

	/**
	 * Constructor.
	 *
	 * @param id The id of the cube
	 * @param description The description of the cube
	 * @param clusterDefinitions The definitions of the clusters a data cube joins, <code>null</code> for a query cube
	 * @param datastore The facts of a data cube, <code>null</code> for a query cube
	 */
	public ADistributedActivePivotBase(String id, IActivePivotDescription description, List<IDataClusterDefinition> clusterDefinitions,
			IFilteredDatastoreSelectionSession datastore) {
		super(id, description, datastore);
	}

	/**
	 * Creates the messenger, whose agents the versions of the cube may need, then initializes the cube.
	 */
	@Override
	protected ActivePivotVersion doInit() throws AgentException {
		initDistribution();
		return super.doInit();
	}

	@Override
	protected void doStart() throws AgentException {
		super.doStart();
		startMessenger();
	}

	@Override
	protected void doStop() throws AgentException {
		stopMessenger();
		super.doStop();
	}

	/**
	 * Creates the messenger of the cube and the agents it carries.
	 */
	protected abstract void initDistribution();

	/**
	 * Starts the messenger.
	 *
	 * @throws AgentException if the messenger cannot start
	 */
	protected abstract void startMessenger() throws AgentException;

	/**
	 * Stops the messenger.
	 *
	 * @throws AgentException if the messenger cannot stop
	 */
	protected abstract void stopMessenger() throws AgentException;

	/**
	 * @return The messenger of the cube
	 */
	public IDistributedMessenger<IActivePivotSession> getMessenger() {
		return messenger;
	}

	@Override
	protected MultiVersionActivePivot getMvPivot() {
		return this.mvPivot;
	}

	/**
	 * Registers an agent with the messenger: the agent follows the states of the messenger and is told of the
	 * changes of the cluster.
	 *
	 * @param agent The agent
	 */
	protected void registerDistributedAgent(IDistributedAgent agent) {
		try {
			this.messenger.register(agent);
		} catch (AgentException e) {
			throw new QuartetRuntimeException("The agent " + agent + " cannot be registered with the messenger of " + getId(), e);
		}
	}

}
