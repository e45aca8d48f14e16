// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotTransaction;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQueryEngine;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.biz.pivot.transaction.impl.ACompositeActivePivotTransactionInfo;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A cube built on its base: an agent that holds its versions by epoch, the head version of each branch, the most recent
 * version, the open transaction and the transaction listeners. A commit makes the open transaction the next version
 * and tells the listeners.
 */
public class MultiVersionActivePivot implements IMultiVersionActivePivot {

	/** The monitored attributes, named after their getters. */
	protected static final List<IProperty> availableAttributes = List.of(new Property("Id"), new Property("Status"));

	protected ActivePivotBase base;
	protected IActivePivotTransaction transaction;
	/** The id of the open transaction, given to the listeners. */
	protected long transactionId;
	protected final NavigableMap<Long, ActivePivotVersion> versions = new ConcurrentSkipListMap<>();
	protected final Map<String, ActivePivotVersion> heads = new ConcurrentHashMap<>();
	protected volatile ActivePivotVersion latest;
	protected final Collection<ITransactionListener<?>> listeners = new CopyOnWriteArrayList<>();
	/** The continuous drillthrough engine that the base registered as a listener, null if none. */
	protected IDrillthroughContinuousQueryEngine drillthroughEngine;
	/** The continuous aggregates engine that the base registered as a listener. */
	protected IAggregatesContinuousQueryEngine aggregatesEngine;

	/** Guards the transaction and the commits; not the cube's own monitor, which subclasses hold while waiting for other threads. */
	protected final Object transactionLock = new Object();

	public MultiVersionActivePivot(ActivePivotBase base) {
		this.base = base;
		base.mvPivot = this;
	}

	public ActivePivotBase getBase() {
		return base;
	}

	@Override
	public String getId() {
		return base.getId();
	}

	@Override
	public IActivePivotDescription getDescription() {
		return base.getDescription();
	}

	@Override
	public IActivePivotContext getContext() {
		return base.getContext();
	}

	@Override
	public IAgent.State getStatus() {
		return base.getStatus();
	}

	@Override
	public Properties getProperties() {
		return base.properties;
	}

	@Override
	public void init(Properties properties) throws AgentException {
		base.init(properties);
	}

	@Override
	public void start() throws AgentException {
		base.start();
	}

	@Override
	public void pause() throws AgentException {
		base.pause();
	}

	@Override
	public void resume() throws AgentException {
		base.resume();
	}

	@Override
	public void stop() throws AgentException {
		base.stop();
	}

	/** @return a session on the head version of the master branch, null before the cube is initialized */
	@Override
	public IActivePivotSession getSession() {
		final ActivePivotVersion head = heads.get(IEpoch.MASTER_BRANCH_NAME);
		return head == null ? null : head.getSession();
	}

	@Override
	public boolean isDistributed() {
		return false;
	}

	@Override
	public ActivePivotVersion getMostRecentVersion() {
		return latest;
	}

	@Override
	public ActivePivotVersion getHead() {
		return heads.get(IEpoch.MASTER_BRANCH_NAME);
	}

	@Override
	public ActivePivotVersion getHead(String branch) throws UnknownBranchException {
		final ActivePivotVersion head = heads.get(branch);
		if (head == null && !IEpoch.MASTER_BRANCH_NAME.equals(branch)) {
			throw new UnknownBranchException(branch);
		}
		return head;
	}

	/** @return the version of that epoch, null if none */
	public ActivePivotVersion getVersion(long epochId) {
		return versions.get(epochId);
	}

	@Override
	public Collection<ITransactionListener<?>> getListeners() {
		return listeners;
	}

	/** @return the engine with which to register the continuous drillthroughs of the cube, null if it has none */
	public IDrillthroughContinuousQueryEngine getDrillthroughContinuousQueryEngine() {
		return drillthroughEngine;
	}

	/** @return the engine with which to register the continuous aggregates queries of the cube, null before its initialization */
	public IAggregatesContinuousQueryEngine getAggregatesContinuousQueryEngine() {
		return aggregatesEngine;
	}

	@Override
	public IActivePivotTransaction getTransaction() {
		synchronized (transactionLock) {
			return transaction;
		}
	}

	/** @return the open transaction, opened if none, null if the cube cannot open one yet */
	@Override
	public IActivePivotTransaction getOrCreateTransaction() {
		synchronized (transactionLock) {
			if (transaction == null) {
				transaction = createNewTransaction();
				if (transaction != null) {
					if (latest != null) {
						transaction.setPreviousDatastoreVersion(latest.retrieveMatchingDatastore());
					}
					++transactionId;
					for (ITransactionListener<?> listener : listeners) {
						listener.transactionStarted(getId(), transactionId);
					}
				}
			}
			return transaction;
		}
	}

	/** Commits the open transaction as the version of that epoch, made the head of its branch, then tells the listeners. */
	@Override
	public IActivePivotVersion commit(IEpoch epoch) {
		synchronized (transactionLock) {
			if (transaction == null) {
				throw new IllegalStateException("The cube " + getId() + " has no transaction to commit");
			}
			final ActivePivotVersion version;
			try {
				version = commitTransaction(epoch);
			} catch (RuntimeException | Error e) {
				rollback();
				throw e;
			}
			try {
				afterTransactionCommit(version);
			} finally {
				transaction = null;
			}
			return version;
		}
	}

	/** Prepares and commits the open transaction and makes its version the latest one. */
	protected ActivePivotVersion commitTransaction(IEpoch epoch) {
		assertCanCommitTransaction(epoch);
		transaction.prepareCommit(epoch);
		transaction.commit(epoch);
		final ActivePivotVersion version = createVersion(epoch, transaction);
		setLatest(version);
		return version;
	}

	/** Checks that the epoch comes after the most recent version. */
	protected void assertCanCommitTransaction(IEpoch epoch) {
		if (latest != null && epoch.getId() <= latest.getEpochId()) {
			throw new IllegalStateException("The cube " + getId() + " cannot commit the epoch " + epoch + " after the epoch " + latest.getEpochId());
		}
	}

	/** Tells the listeners of the committed transaction. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void afterTransactionCommit(ActivePivotVersion newLatest) {
		final IActivePivotTransactionInfo info = transaction.getTransactionInfo();
		for (ITransactionListener listener : listeners) {
			listener.transactionCommitted(getId(), transactionId, info);
		}
	}

	/** Discards the open transaction, if any, and tells the listeners. */
	public void rollback() {
		synchronized (transactionLock) {
			if (transaction != null) {
				try {
					transaction.rollback();
				} finally {
					transaction = null;
					for (ITransactionListener<?> listener : listeners) {
						listener.transactionRolledBack(getId(), transactionId);
					}
				}
			}
		}
	}

	/** Makes the version the head of the branch of its epoch and the most recent version. */
	protected void setLatest(ActivePivotVersion version) {
		versions.put(version.getEpochId(), version);
		heads.put(version.getEpoch().getBranch(), version);
		latest = version;
	}

	/** @return a transaction that reads the facts of the datastore */
	protected IActivePivotTransaction createNewTransaction() {
		return new ActivePivotTransaction(base);
	}

	protected ActivePivotVersion createVersion(IEpoch epoch, IActivePivotTransaction transaction) {
		return new ActivePivotVersion(epoch, this);
	}

	/** @return an empty composite of the infos of the transactions of this cube */
	public ACompositeActivePivotTransactionInfo<?, ?> createCompositeTransactionInfo() {
		return new ACompositeActivePivotTransactionInfo<IActivePivotTransactionInfo, IMultiVersionActivePivot>(this) {
		};
	}

	public List<IProperty> getAvailableAttributes() {
		return availableAttributes;
	}

	/** @return a new map of the monitored children, to which a sub-class adds its own */
	public Map<String, IMonitoredComponent> getMonitoredChildren() {
		return new HashMap<>();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getId() + "]";
	}
}
