// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.platform;

/** The machine the engine runs on. */
public interface IPlatform {

	IPlatform CURRENT_PLATFORM = () -> Runtime.getRuntime().availableProcessors();

	int getProcessorCount();
}
