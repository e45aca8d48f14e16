// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.IActivePivotTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.transaction.feed.IActivePivotDataFeedHolder;
import com.syvirel.biz.pivot.transaction.feed.IDataFeed;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The transaction of a cube that reads the facts of its datastore: its commit adds the facts of the latest datastore
 * version that the previous version of the cube lacks to the hierarchies and to the aggregate provider of the cube.
 */
public class ActivePivotTransaction implements IActivePivotTransaction {

	protected final ActivePivotBase base;
	/** The facts of the previous version of the cube, null if none. */
	protected IDatastoreVersion previousDatastoreVersion;
	protected ActivePivotTransactionInfo transactionInfo;
	/** The properties the committer gives the commit; its transaction info carries them. */
	protected final Properties properties = new Properties();

	public ActivePivotTransaction(ActivePivotBase base) {
		this.base = base;
	}

	/** @return true if the datastore has no fact that the previous version lacks */
	@Override
	public boolean isEmpty() {
		return base.getDatastore() == null || base.getDatastore().getMostRecentVersion() == previousDatastoreVersion;
	}

	@Override
	public void setPreviousDatastoreVersion(IDatastoreVersion version) {
		this.previousDatastoreVersion = version;
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		if (base.getDatastore() == null || base.getCube() == null) {
			transactionInfo = new ActivePivotTransactionInfo(base.getMvPivot(), epoch, 0, Map.of());
			return;
		}
		final IDatastoreVersion facts = base.getDatastore().getMostRecentVersion();
		final int before = previousDatastoreVersion == null ? 0 : previousDatastoreVersion.getRecords().size();
		final Map<IHierarchy, List<? extends IMember>> newMembers = base.commitFacts(facts, before, epoch);
		transactionInfo = new ActivePivotTransactionInfo(base.getMvPivot(), epoch, Math.max(0, facts.getRecords().size() - before), newMembers);
		transactionInfo.getProperties().putAll(properties);
	}

	public Properties getProperties() {
		return properties;
	}

	@Override
	public void commit(IEpoch epoch) {
		// The version made next reads the facts of the datastore
	}

	@Override
	public void rollback() {
		base.rollbackFacts();
		transactionInfo = null;
	}

	/** @return false: the hierarchies of the cube are those of its description */
	@Override
	public boolean hasSchemaChanged() {
		return false;
	}

	@Override
	public boolean shouldResetContinousQueries() {
		return false;
	}

	@Override
	public ActivePivotTransactionInfo getTransactionInfo() {
		return transactionInfo;
	}

	@Override
	public IActivePivotDataFeedHolder getFeedHolder() {
		throw new UnsupportedOperationException("The cube " + base.getId() + " reads its facts from its datastore");
	}

	@Override
	public IDataFeed getFactFeed() {
		throw new UnsupportedOperationException("The cube " + base.getId() + " reads its facts from its datastore");
	}

	@Override
	public IDataFeed getFeed(int index) {
		throw new UnsupportedOperationException("The cube " + base.getId() + " reads its facts from its datastore");
	}
}
