// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.multiversion.squash;

import java.util.Set;

/** A version of an aggregate provider that can absorb the version before it. */
public interface ISquashableAggregateProviderVersion {

	/** Absorbs {@code versionBefore}, which is then discarded with {@code forcefullyDiscardedVersions}. */
	void squash(ISquashableAggregateProviderVersion versionBefore, Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions);
}
