// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.transaction;

/** What a committed transaction did. */
public interface ITransactionInfo {

	/** @return the id of the epoch the transaction committed */
	long getId();
}
