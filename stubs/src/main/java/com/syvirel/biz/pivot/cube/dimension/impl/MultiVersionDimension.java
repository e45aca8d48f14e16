// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.dimension.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A dimension of multi-version hierarchies: its commit commits each hierarchy at the epoch and keeps their versions as
 * the most recent version of the dimension.
 *
 * @param <MV> the multi-version hierarchies
 * @param <V> their versions
 */
public class MultiVersionDimension<MV extends IMultiVersionHierarchy, V extends IHierarchyVersion> implements IMultiVersionDimension<MV> {

	protected List<MV> hierarchies;
	protected IDimensionInfo dimensionInfo;
	protected MV defaultHierarchy;
	protected volatile DimensionVersion<V> latest;

	public MultiVersionDimension(List<MV> hierarchies, IDimensionInfo dimensionInfo, int defaultHierarchyIndex) {
		this(hierarchies, dimensionInfo, Epoch.INITIAL_EPOCH, defaultHierarchyIndex);
	}

	@SuppressWarnings("unchecked")
	public MultiVersionDimension(List<MV> hierarchies, IDimensionInfo dimensionInfo, IEpoch initialEpoch, int defaultHierarchyIndex) {
		this.hierarchies = new ArrayList<>(hierarchies);
		this.dimensionInfo = dimensionInfo;
		this.defaultHierarchy = hierarchies.get(defaultHierarchyIndex);
		final List<V> versions = new ArrayList<>(hierarchies.size());
		for (MV h : hierarchies) {
			versions.add((V) h.getMostRecentVersion());
		}
		this.latest = new DimensionVersion<>(versions, dimensionInfo, defaultHierarchyIndex, initialEpoch);
	}

	@Override
	public String getName() {
		return dimensionInfo.getName();
	}

	@Override
	public Properties getProperties() {
		return dimensionInfo.getProperties();
	}

	@Override
	public int getOrdinal() {
		return dimensionInfo.getOrdinal();
	}

	@Override
	public IDimensionInfo getDimensionInfo() {
		return dimensionInfo;
	}

	@Override
	public List<MV> getHierarchies() {
		return hierarchies;
	}

	@Override
	public MV getDefaultHierarchy() {
		return defaultHierarchy;
	}

	@Override
	public DimensionVersion<V> getMostRecentVersion() {
		return latest;
	}

	@SuppressWarnings("unchecked")
	@Override
	public IDimensionVersion<? extends IHierarchyVersion> commit(IEpoch epoch) {
		final List<V> versions = new ArrayList<>(hierarchies.size());
		for (MV h : hierarchies) {
			versions.add((V) h.commit(epoch));
		}
		final int defaultIndex = Math.max(0, hierarchies.indexOf(defaultHierarchy));
		latest = new DimensionVersion<>(versions, dimensionInfo, defaultIndex, epoch);
		return latest;
	}

	@Override
	public void rollback() {
		for (MV h : hierarchies) {
			h.rollback();
		}
	}

	@Override
	public String toString() {
		return "Dimension " + getName() + " " + hierarchies;
	}
}
