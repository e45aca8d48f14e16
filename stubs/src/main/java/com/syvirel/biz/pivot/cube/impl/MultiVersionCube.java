// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableCubeVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.syvirel.biz.pivot.cube.IMultiVersionCube;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.fwk.QuartetExtendedPluginValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The multi-version dimensions of a cube and its aggregate provider; its versions are those of its dimensions. */
@QuartetExtendedPluginValue(intf = IMultiVersionCube.class, key = MultiVersionCube.PLUGIN_KEY)
public class MultiVersionCube implements IMultiVersionCube {

	public static final String PLUGIN_KEY = "MULTI_VERSION_CUBE";

	protected final String id;
	protected final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions;
	protected final IMultiVersionGlobalAggregateProvider aggregateProvider;
	protected final IEpoch initialEpoch;

	public MultiVersionCube(String id, List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
			IMultiVersionGlobalAggregateProvider aggregateProvider, IEpoch initialEpoch) {
		this.id = id;
		this.dimensions = Collections.unmodifiableList(new ArrayList<>(dimensions));
		this.aggregateProvider = aggregateProvider;
		this.initialEpoch = initialEpoch;
	}

	@Override
	public List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> getDimensions() {
		return dimensions;
	}

	@Override
	public List<? extends IMultiVersionHierarchy> getHierarchies() {
		final List<IMultiVersionHierarchy> hierarchies = new ArrayList<>();
		for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension : dimensions) {
			hierarchies.addAll(dimension.getHierarchies());
		}
		return hierarchies;
	}

	@Override
	public IMultiVersionGlobalAggregateProvider getAggregateProvider() {
		return aggregateProvider;
	}

	@Override
	public ISquashableCubeVersion getMostRecentVersion() {
		final List<IHierarchyVersion> hierarchies = new ArrayList<>();
		for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension : dimensions) {
			final IDimensionVersion<? extends IHierarchyVersion> version = dimension.getMostRecentVersion();
			hierarchies.addAll(version.getHierarchies());
		}
		final List<IHierarchyVersion> versions = Collections.unmodifiableList(hierarchies);
		return () -> versions;
	}

	@Override
	public String toString() {
		return "MultiVersionCube[" + id + ", since epoch " + initialEpoch.getId() + ", " + dimensions + "]";
	}
}
