// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.monitoring;

/** The statistics of a monitored component. */
public interface IStatistics {
}
