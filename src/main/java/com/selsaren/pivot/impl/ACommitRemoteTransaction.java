package com.selsaren.pivot.impl;

import com.selsaren.distribution.IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.hierarchy.axis.impl.MultiVersionDistributedAxisDimension;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDimension;
import com.syvirel.biz.pivot.cube.dimension.IMultiVersionDistributedDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.MultiVersionDistributedAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A commit of a data cube merged into the query cube: the dimensions it contributes or removes from are merged into
 * those of the query cube, dimension by dimension and hierarchy by hierarchy; a dimension the query cube lacks is
 * created, which changes its schema.
 */
public abstract class ACommitRemoteTransaction extends ARemoteTransaction {

	/** The address of the data cube */
	protected final String dataCubeAddress;
	/** The id of the data cube */
	protected final String dataCubeId;
	/** Whether the members removed by the commit are collected */
	protected boolean collectorRemovedMembers;

	/**
	 * Constructor.
	 *
	 * @param base The base of the query cube
	 * @param remotePivotIdByAddress The id of the data cube at each address before the transaction
	 * @param dataCubeAddress The address of the data cube
	 * @param dataCubeId The id of the data cube
	 */
	public ACommitRemoteTransaction(DistributedActivePivotBase base, Map<String, String> remotePivotIdByAddress, String dataCubeAddress, String dataCubeId) {
		super(base, remotePivotIdByAddress);
		this.dataCubeAddress = dataCubeAddress;
		this.dataCubeId = dataCubeId;
	}

	/**
	 * Merges the contributions and removals of the data cube into the dimensions of the query cube.
	 *
	 * @param type The kind of the remote transaction
	 * @param contributionDeltaList The dimensions holding the contributed members, one list per commit of the data cube
	 * @param removalDeltaList The dimensions holding the removed members, one list per commit, or <code>null</code>
	 * @param epoch The epoch of the data cube
	 * @param properties The properties of the commit
	 * @throws MergeException if the contributions cannot be merged
	 */
	protected void mergeDimensionsInCube(DistributedActivePivotTransactionInfoType type, List<List<? extends IDimension<? extends IHierarchy>>> contributionDeltaList,
			List<List<? extends IDimension<? extends IHierarchy>>> removalDeltaList, IEpoch epoch, Properties properties) throws MergeException {
		final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> cubeDimensions = base.getCube().getDimensions();
		final Map<String, IMultiVersionDimension<? extends IMultiVersionHierarchy>> byName = new HashMap<>();
		int hierarchyCount = 0;
		for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension : cubeDimensions) {
			byName.put(dimension.getDimensionInfo().getName(), dimension);
			mergedDimensions.add(dimension);
			hierarchyCount += dimension.getHierarchies().size();
		}

		final int commits = Math.max(contributionDeltaList == null ? 0 : contributionDeltaList.size(), removalDeltaList == null ? 0 : removalDeltaList.size());
		for (int c = 0; c < commits; c++) {
			final List<? extends IDimension<? extends IHierarchy>> added = contributionDeltaList == null ? null : contributionDeltaList.get(c);
			final List<? extends IDimension<? extends IHierarchy>> removed = removalDeltaList == null ? null : removalDeltaList.get(c);
			final int dimensions = Math.max(added == null ? 0 : added.size(), removed == null ? 0 : removed.size());
			for (int d = 0; d < dimensions; d++) {
				final IDimension<? extends IHierarchy> add = added != null && d < added.size() ? added.get(d) : null;
				final IDimension<? extends IHierarchy> remove = removed != null && d < removed.size() ? removed.get(d) : null;
				if (add == null && remove == null) {
					continue;
				}
				final String name = (add != null ? add : remove).getDimensionInfo().getName();
				IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension = byName.get(name);
				if (dimension == null) {
					if (add == null) {
						continue; // Nothing to remove from a dimension the query cube does not have
					}
					dimension = createDimension(add, mergedDimensions.size(), hierarchyCount);
					hierarchyCount += dimension.getHierarchies().size();
					byName.put(name, dimension);
					mergedDimensions.add(dimension);
					schemaChanged = true;
				}
				if (((IMultiVersionDistributedDimension<?>) dimension).setTransactionData(type, add, remove, dataCubeAddress, dataCubeId, collectorRemovedMembers,
						properties)) {
					schemaChanged = true;
				}
			}
		}
	}

	/**
	 * Creates in the query cube an empty dimension like one of the data cube; the merge then fills it.
	 *
	 * @param dimension The dimension of the data cube
	 * @param ordinal The ordinal of the new dimension in the query cube
	 * @param firstHierarchyOrdinal The ordinal of its first hierarchy in the query cube
	 * @return the new dimension
	 */
	protected IMultiVersionDimension<? extends IMultiVersionHierarchy> createDimension(IDimension<? extends IHierarchy> dimension, int ordinal, int firstHierarchyOrdinal) {
		final IDimensionInfo info = dimension.getDimensionInfo();
		final IDimensionInfo newInfo = new DimensionInfo(info.getName(), info.getProperties(), ordinal, info.getGroups(), info.isVisible(), info.getDimensionType());
		final List<MultiVersionDistributedAxisHierarchy> hierarchies = new ArrayList<>();
		int defaultHierarchy = 0;
		for (IHierarchy hierarchy : dimension.getHierarchies()) {
			if (hierarchy == dimension.getDefaultHierarchy()) {
				defaultHierarchy = hierarchies.size();
			}
			hierarchies.add(new MultiVersionDistributedAxisHierarchy(hierarchy.getHierarchyInfo(), HierarchiesUtil.getLevelInfo(hierarchy))
					.cloneWithNewOrdinalAndDimensionInfo(firstHierarchyOrdinal + hierarchies.size(), newInfo));
		}
		return new MultiVersionDistributedAxisDimension(hierarchies, newInfo, defaultHierarchy, dataCubeAddress);
	}

	@Override
	public void commit(IEpoch epoch) {
		super.commit(epoch);
		remotePivotIdByAddress.put(dataCubeAddress, dataCubeId);
	}

}
