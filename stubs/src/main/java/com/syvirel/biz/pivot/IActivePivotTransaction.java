// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreVersion;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.feed.IActivePivotDataFeedHolder;
import com.syvirel.biz.pivot.transaction.feed.IDataFeed;

/** The open transaction of a cube: the cube commits it as its next version. */
public interface IActivePivotTransaction {

	/** @return true if the transaction changes nothing */
	boolean isEmpty();

	/** Gives the datastore version that the previous version of the cube was built from. */
	void setPreviousDatastoreVersion(IDatastoreVersion version);

	/** Applies the changes of the transaction to the cube before its new version is made. */
	void prepareCommit(IEpoch epoch);

	void commit(IEpoch epoch);

	void rollback();

	boolean hasSchemaChanged();

	boolean shouldResetContinousQueries();

	/** @return what the transaction did, once prepared */
	IActivePivotTransactionInfo getTransactionInfo();

	IActivePivotDataFeedHolder getFeedHolder();

	IDataFeed getFactFeed();

	IDataFeed getFeed(int index);
}
