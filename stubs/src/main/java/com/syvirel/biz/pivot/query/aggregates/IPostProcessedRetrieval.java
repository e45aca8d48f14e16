// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates;

/** A retrieval of a post-processed measure. */
public interface IPostProcessedRetrieval extends IAggregatesRetrieval {
}
