/*
 * Multi-version axis hierarchy whose versions, transactions and clones are all built on a
 * DistributedAxisHierarchyBase. Transactions carry their own base, and a commit whose version
 * holds a different base switches the hierarchy to it. Cloning builds a base with the new ordinal
 * and dimension, merges the current base into it at the latest epoch, then copies the latest
 * version's empty and leaf flags.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.hierarchy.impl.DistributedAxisHierarchyTransaction;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.selsaren.pivot.hierarchy.IDistributedAxisHierarchyTransaction;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionDistributedAxisHierarchy;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.List;

/**
 * Distributed version of the {@link MultiVersionAxisHierarchy}
 */
public class MultiVersionDistributedAxisHierarchy extends MultiVersionAxisHierarchy implements IMultiVersionDistributedAxisHierarchy {

	/** Serial ID */
	private static final long serialVersionUID = 6487026183470137227L;
	
	public MultiVersionDistributedAxisHierarchy(IHierarchyInfo hierarchyInfo, List<? extends ILevelInfo> levels) {
		// Wraps the hierarchy info and levels in a fresh distributed base.
		this(new DistributedAxisHierarchyBase(hierarchyInfo,levels));
	}
	
	protected MultiVersionDistributedAxisHierarchy(DistributedAxisHierarchyBase base) {
		super(base);
	}
	
	/**
	 * Used by cloning so the clone's first version keeps the source's epoch.
	 */
	protected MultiVersionDistributedAxisHierarchy(DistributedAxisHierarchyBase base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}
	
	public DistributedAxisHierarchyBase getBase() {
		return (DistributedAxisHierarchyBase) base;
	}

	@Override
	protected void afterTransactionCommit(AxisHierarchyVersion newHead) {
		// The committed version may hold a different base than the latest version
		DistributedAxisHierarchyBase newBase = ((DistributedAxisHierarchyVersion) newHead).getBase();
		// Compared by identity, and the base is swapped before the superclass handles the commit
		// so that it sees the new base.
		if(newBase != ((DistributedAxisHierarchyVersion) latest).getBase()) {
			base = newBase;
		}
		super.afterTransactionCommit(newHead);
	}
	
	@Override
	protected DistributedAxisHierarchyTransaction createNewTransaction() {
		return new DistributedAxisHierarchyTransaction(getBase());
	}
	
	@Override
	public DistributedAxisHierarchyTransaction getTransaction() {
		return (DistributedAxisHierarchyTransaction) super.getTransaction();
	}
	
	@Override
	public IDistributedAxisHierarchyTransaction getOrCreateTransaction() {
		return (IDistributedAxisHierarchyTransaction) super.getOrCreateTransaction();
	}

	@Override
	public DistributedAxisHierarchyVersion getMostRecentVersion() {
		return (DistributedAxisHierarchyVersion) super.getMostRecentVersion();
	}
	
	@Override
	protected DistributedAxisHierarchyVersion createVersion(IEpoch epoch, IAxisHierarchyTransaction transaction) {
		// Either the version is created from the transaction base or from the current base.
		DistributedAxisHierarchyBase baseToUse;
		// With no transaction, the version is built on the hierarchy's current base.
		if(null != transaction) {
			baseToUse = ((DistributedAxisHierarchyTransaction) transaction).getBase();
		} else {
			baseToUse = getBase();
		}
		return new DistributedAxisHierarchyVersion(baseToUse, epoch);
	}
	
	@Override
	public MultiVersionDistributedAxisHierarchy cloneWithNewOrdinalAndDimensionInfo(
			int newOrdinal,
			IDimensionInfo newDimensionInfo) {
		try {
			DistributedAxisHierarchyBase newBase = cloneBase(newOrdinal, newDimensionInfo);
			
			DistributedAxisHierarchyVersion originalLatest = getMostRecentVersion();
			
			// new multi version based on the new base
			MultiVersionDistributedAxisHierarchy clone = new MultiVersionDistributedAxisHierarchy(newBase,originalLatest.getEpoch());
			DistributedAxisHierarchyVersion latest = clone.getMostRecentVersion();
			// Only the empty flag and the per-level leaf flags are carried over onto the clone's
			// first version.
			latest.setEmpty(originalLatest.isEmpty);
			
			// The loop length comes from the new base's level count, so the original version must
			// answer for that many levels.
			int [] leaves = clone.getBase().mdxLeafMemberCount;
			for (int i = 0; i < leaves.length; ++i) {
				latest.hasMdxLeafMember[i] = originalLatest.hasMdxLeafMember(i);
			}			
			return clone;
		} catch (MergeException e) {
			// A failed merge of the old base into the new one becomes a runtime error that names
			// the hierarchy.
			throw new QuartetRuntimeException("[Hierarchy " + getName() + "]:" + "Fail changing the current base", e);
		}
	}
	
	protected DistributedAxisHierarchyBase cloneBase(
			int newOrdinal,
			IDimensionInfo newDimensionInfo) throws MergeException {
		IHierarchyInfo oldInfo = getHierarchyInfo();
		
		IHierarchyInfo newHierarchyInfo;
		
		// The dimension is compared by reference. For example, ordinal 3 kept with a null
		// dimension still takes the copy branch whenever the old dimension is non-null, and the
		// copy keeps the old dimension.
		if ((oldInfo.getOrdinal() == newOrdinal) && (newDimensionInfo == oldInfo.getDimensionInfo())) {
			// same ordinal and dimension: reuse the existing info
			newHierarchyInfo = oldInfo;
		} else {
			// make a copy with the new ordinal and dimension reference
			newHierarchyInfo = new HierarchyInfo(
					oldInfo.getName(),
					oldInfo.getProperties(),
					newOrdinal,
					oldInfo.getFolder(),
					oldInfo.isVisible(),
					newDimensionInfo != null ? newDimensionInfo : oldInfo.getDimensionInfo());
		}
		
		DistributedAxisHierarchyBase newBase = new DistributedAxisHierarchyBase(
				newHierarchyInfo,
				HierarchiesUtil.copyLevelInfosWithNewHierarchyInfo(getLevels(), newHierarchyInfo));
		
		// merge values in
		newBase.mergeBase(getBase(), getMostRecentVersion().getEpoch());
		return newBase;
	}
	
	/**
	 * Both the hierarchy and its current transaction move to the new base, so a transaction must
	 * exist when this is called.
	 */
	public void setBase(DistributedAxisHierarchyBase buildNewBase) {
		base = buildNewBase;
		((DistributedAxisHierarchyTransaction) transaction).setBase(buildNewBase);
	}
}
