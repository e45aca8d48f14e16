// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.List;
import java.util.Properties;

/** What the versions of an aggregate provider share: its mapping, hierarchies and partitioning. */
public abstract class AGlobalAggregateProviderBase {

	protected final IHierarchicalMapping mapping;

	protected final List<? extends IMultiVersionHierarchy> hierarchies;

	protected final Properties properties;

	/** The oldest version still in use */
	protected AGlobalAggregateProviderVersion<?, ?> oldestVersion;

	public AGlobalAggregateProviderBase(IHierarchicalMapping mapping, List<? extends IMultiVersionHierarchy> hierarchies, Properties properties) {
		this.mapping = mapping;
		this.hierarchies = hierarchies;
		this.properties = properties;
	}

	/** @return the plugin key of the provider */
	public abstract String getType();

	public abstract IPartitioning getPartitioning();

	public IHierarchicalMapping getHierarchicalMapping() {
		return mapping;
	}

	public void setOldestVersion(AGlobalAggregateProviderVersion<?, ?> oldestVersion) {
		this.oldestVersion = oldestVersion;
	}
}
