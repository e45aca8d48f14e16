// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.monitoring;

/** A component whose statistics can be monitored. */
public interface IMonitoredComponent {

	IStatistics getStatistics();
}
