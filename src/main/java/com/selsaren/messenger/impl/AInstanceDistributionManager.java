package com.selsaren.messenger.impl;

import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.messenger.IInstanceDistributionManager;
import com.selsaren.pivot.impl.MultiVersionDataActivePivot;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.definitions.IClusterDefinition;
import com.syvirel.fwk.AgentException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains basic information used by the data node distribution agents
 *
 */
public abstract class AInstanceDistributionManager extends ADistributedAgent implements IInstanceDistributionManager {

	/** Generated serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Reference to the pivot */
	protected final MultiVersionDataActivePivot pivot;

	/** Reference to the messenger */
	protected final IDistributedMessenger<IActivePivotSession> messenger;
	
	/** Reference to the cluster definition */
	protected final IClusterDefinition clusterDefinition;

	/** The pivot id */
	protected String pivotId;

	/**
	 * Constructor
	 * @param pivot the data pivot
	 * @param clusterDefinition the cluster definition
	 */
	public AInstanceDistributionManager(MultiVersionDataActivePivot pivot, IClusterDefinition clusterDefinition) {
		this.pivot = pivot;
		this.messenger = pivot.getMessenger();
		this.pivotId = pivot.getId();
		this.clusterDefinition = clusterDefinition;
	}

	/**
	 * @return the logger
	 */
	protected abstract Logger getLogger();

	/**
	 * Do start, log message
	 *
	 * @param previous the previous state
	 * @throws AgentException
	 */
	@Override
	protected void doStart(State previous) throws AgentException {
		super.doStart(previous);
		if (getLogger().isLoggable(Level.FINE)) {
			getLogger().log(Level.FINE, "INFO_STARTED", this.pivotId + " - " + getClass().getSimpleName());
		}
	}

	/**
	 * Do pause, log message
	 *
	 * @param previous the previous state
	 * @throws AgentException
	 */
	@Override
	protected void doPause(State previous) throws AgentException {
		super.doPause(previous);
		if (getLogger().isLoggable(Level.FINE)) {
			getLogger().log(Level.FINE, "INFO_PAUSED", this.pivotId + " - " + getClass().getSimpleName());
		}
	}

	/**
	 * Do resume, log message
	 *
	 * @param previous the previous state
	 * @throws AgentException
	 */
	@Override
	protected void doResume(State previous) throws AgentException {
		super.doResume(previous);
		if (getLogger().isLoggable(Level.FINE)) {
			getLogger().log(Level.FINE, "INFO_RESUMED", this.pivotId + " - " + getClass().getSimpleName());
		}
	}

	/**
	 * Do stop, log message
	 *
	 * @param previous the previous state
	 * @throws AgentException
	 */
	@Override
	protected void doStop(State previous) throws AgentException {
		super.doStop(previous);
		if (getLogger().isLoggable(Level.FINE)) {
			getLogger().log(Level.FINE, "INFO_STOPPED", this.pivotId + " - " + getClass().getSimpleName());
		}
	}

}
