package com.selsaren.distribution;

import com.syvirel.biz.pivot.query.aggregates.IResettingEvent;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import java.util.Map;

/**
 * {@link IActivePivotTransactionInfo} adapted for remote events.
 */
public interface IActivePivotRemoteTransactionInfo extends IActivePivotTransactionInfo, IResettingEvent {

	/***
	 * Marks a large transaction.
	 */
	String LARGE_TRANSACTION_MARK = "LARGE_TRANSACTION_MARK";

	/**
	 * When it is a schema discovery.
	 */
	String SCHEMA_DISCOVERY = "SCHEMA_DISCOVERY";

	/**
	 * Id of the application that made the commit.
	 */
	String APPLICATION_ID = "APPLICATION_ID";

	/**
	 * Version ID
	 */
	long getViewId();

	IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType getType();

	/**
	 * @return remote pivot id per remote address mapping
	 */
	Map<String, String> getRemotePivotIdByRemoteAddress();

}
