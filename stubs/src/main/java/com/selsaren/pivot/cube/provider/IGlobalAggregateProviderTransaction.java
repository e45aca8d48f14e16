// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.cube.provider;

import com.selsaren.multiversion.IEpoch;

/** The changes made to an aggregate provider by a transaction. */
public interface IGlobalAggregateProviderTransaction {

	void commit(IEpoch epoch);

	void rollback();
}
