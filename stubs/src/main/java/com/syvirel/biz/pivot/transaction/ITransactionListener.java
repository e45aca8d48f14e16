// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.transaction;

/** Told of the transactions of a cube. */
public interface ITransactionListener<I extends ITransactionInfo> {

	void transactionStarted(String transactionManagerId, long transactionId);

	void transactionRolledBack(String transactionManagerId, long transactionId);

	void transactionCommitted(String transactionManagerId, long transactionId, I transactionInfo);
}
