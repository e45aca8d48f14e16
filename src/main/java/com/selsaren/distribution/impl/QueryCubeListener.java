/*
 * Watches committed transactions of a distributed multiversion pivot, counting schema discovery
 * commits and tracking which applications have sent an initial commit. The constructor registers
 * the listener once and fixes the expected discovery count. transactionCommitted sends INITIAL and
 * REMOVE commits through checkTopologyChange, then calls topologyChanged or topologyUnchanged;
 * REMOTE commits always end in topologyUnchanged. awaitFullDiscovery blocks on the counter until
 * it reaches the expected count or the deadline passes. The three protected hooks do nothing here
 * and are meant for subclasses.
 */
package com.selsaren.distribution.impl;

import com.selsaren.distribution.IActivePivotRemoteTransactionInfo;
import com.selsaren.distribution.IMultiVersionDistributedActivePivot;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class QueryCubeListener implements ITransactionListener<IActivePivotTransactionInfo> {

	protected final IMultiVersionDistributedActivePivot mvPivot;
	protected final Set<String> applicationIds;
	protected final Set<String> discoveryAppliedIds;
	protected final int expectedNbOfSchemaDiscoveries;
	protected final AtomicInteger nbOfSchemaDiscoveries;

	protected volatile boolean hasBeenNotifieOfFullDiscovery;

	public QueryCubeListener(IMultiVersionDistributedActivePivot mvPivot) {
		this.mvPivot = mvPivot;
		nbOfSchemaDiscoveries = new AtomicInteger(0);
		applicationIds = this.mvPivot.getDistributedApplicationInformations().keySet();
		discoveryAppliedIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		// The size is read once here, so applications added to the map later do not raise the
		// count awaitFullDiscovery waits for.
		expectedNbOfSchemaDiscoveries = applicationIds.size();
		if (!mvPivot.getListeners().contains(this)) {
			mvPivot.getListeners().add(this);
		}
	}

	public void transactionStarted(String transactionManagerId, long transactionId) {
		// Nothing
	}

	public void transactionRolledBack(String transactionManagerId, long transactionId) {
		// Nothing
	}

	@Override
	public void transactionCommitted(String transactionManagerId, long transactionId, IActivePivotTransactionInfo transactionInfo) {
		IActivePivotRemoteTransactionInfo info = (IActivePivotRemoteTransactionInfo) transactionInfo;

		boolean topologyChanged = false;
		switch (info.getType()) {
		case INITIAL:
			topologyChanged = checkTopologyChange(info);
			synchronized (discoveryAppliedIds) {
				if (!hasBeenNotifieOfFullDiscovery && info.getProperties() != null) {
					// Taking the snapshot and adding the current id under one lock keeps two
					// concurrent commits from both seeing themselves as last; with apps {A, B} and
					// A already applied, a commit from B gives unknown {B}, so discovery
					// completes, while a repeated commit from A does not.
					final Set<String> unknonwApps = applicationIds.stream().filter(appId -> !discoveryAppliedIds.contains(appId)).collect(Collectors.toSet());
					final String currentAppId = info.getProperties().getProperty("APPLICATION_ID");
					discoveryAppliedIds.add(currentAppId);
					// Full discovery is reached when the current application was the last unknown one
					if (unknonwApps.size() == 1 && unknonwApps.contains(currentAppId)) {
						discoveryComplete();
						// The flag makes discoveryComplete fire at most once per listener.
						hasBeenNotifieOfFullDiscovery = true;
					}
				}
			}
			break;
		case REMOVE:
			topologyChanged = checkTopologyChange(info);
			break;
		case REMOTE:
			break;
		default:
			throw new QuartetRuntimeException(new StringBuilder().append("Unexpected type of ").append(IActivePivotRemoteTransactionInfo.class).append(". Type was '")
					.append(info.getType()).append("'").toString());
		}

		if (topologyChanged) {
			topologyChanged();
		} else {
			topologyUnchanged();
		}

	}

	protected boolean checkTopologyChange(IActivePivotRemoteTransactionInfo info) {
		final Properties properties = info.getProperties();
		if (properties != null && Boolean.parseBoolean(properties.getProperty("SCHEMA_DISCOVERY"))) {
			// The increment happens before notifyAll under the counter's monitor, so a woken
			// waiter rereading the count sees the new value.
			this.nbOfSchemaDiscoveries.getAndIncrement();
			synchronized (nbOfSchemaDiscoveries) {
				this.nbOfSchemaDiscoveries.notifyAll();
			}
		}
		return info.hasSchemaChanged();
	}

	public void awaitFullDiscovery(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
		int _nbOfSchemaDiscoveries = nbOfSchemaDiscoveries.get();
		if (_nbOfSchemaDiscoveries >= expectedNbOfSchemaDiscoveries) {
			return;
		}
		final long endTime = System.currentTimeMillis() + unit.toMillis(timeout);
		while ((_nbOfSchemaDiscoveries = nbOfSchemaDiscoveries.get()) < expectedNbOfSchemaDiscoveries) {
			synchronized (nbOfSchemaDiscoveries) {
				// Rechecking under the lock closes the gap between get() and synchronized, so an
				// increment and its notify in that gap are not missed.
				if (_nbOfSchemaDiscoveries == nbOfSchemaDiscoveries.get()) { // Otherwise, value has changed since get(). Just try again without waiting...
					// Remaining time is recomputed from a fixed deadline each round; with a 500 ms
					// timeout and a wake-up after 200 ms, the next wait is 300 ms.
					final long waitTime = endTime - System.currentTimeMillis();
					if (waitTime <= 0) {
						throw new TimeoutException();
					}
					nbOfSchemaDiscoveries.wait(waitTime);
				}
			}
		}
	}

	protected void discoveryComplete() {
		// NOTHING
	}

	protected void topologyChanged() {
		// NOTHING
	}

	protected void topologyUnchanged() {
		// NOTHING
	}
}
