// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.transaction.feed;

/** Holds the feeds of a cube transaction. */
public interface IActivePivotDataFeedHolder {
}
