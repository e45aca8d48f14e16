// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.monitoring;

/** An operation that a monitored component exposes. */
public interface IOperationInfo {
}
