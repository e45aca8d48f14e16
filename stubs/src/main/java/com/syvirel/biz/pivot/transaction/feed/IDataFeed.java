// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.transaction.feed;

/** A feed of records into a transaction. */
public interface IDataFeed {
}
