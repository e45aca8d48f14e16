package com.selsaren.pivot.cube.hierarchy.measures.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.hierarchy.impl.DistributedMeasureHierarchyTransaction;
import com.selsaren.pivot.hierarchy.impl.MeasureHierarchyTransaction;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionDistributedHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionDistributedMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MultiVersionMeasureHierarchy;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Collection;

/**
 * Distributed multi-version measure hierarchy. Usable on workers in distributed mode.
 */
public class MultiVersionDistributedMeasureHierarchy extends MultiVersionMeasureHierarchy implements IMultiVersionDistributedMeasureHierarchy {


	private static final long serialVersionUID = 1281388556786007648L;

	
	/**
	 * Constructor from a base hierarchy, without initial epoch.
	 */
	public MultiVersionDistributedMeasureHierarchy(DistributedMeasureHierarchy base) {
		super(base);
	}

	/**
	 * Constructor with initial epoch 
	 * 
	 * @param base the distributed base measure hierarchy
	 * @param initialEpoch the initial epoch
	 */
	protected MultiVersionDistributedMeasureHierarchy(DistributedMeasureHierarchy base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	
	/**
	 * Constructor with initial members 
	 * 
	 * @param measureHierarchyInfo the measure hierarchy info 
	 * @param measureMembers the initial measure members
	 */
	public MultiVersionDistributedMeasureHierarchy(IHierarchyInfo measureHierarchyInfo, Collection<? extends IMeasureMember> measureMembers) {
		super(new DistributedMeasureHierarchy(measureHierarchyInfo, measureMembers));
	}

	
	public DistributedMeasureHierarchy getBase() {
		// This cast is safe thanks to the constructor
		return (DistributedMeasureHierarchy) base;
	}

	@Override
	protected DistributedMeasureHierarchyVersion createVersion(IEpoch epoch, MeasureHierarchyTransaction transaction) {
		return new DistributedMeasureHierarchyVersion(epoch, getBase());
	}
	
	
	@Override
	protected DistributedMeasureHierarchyTransaction createNewTransaction() {
		return new DistributedMeasureHierarchyTransaction(getBase());
	}


	@Override
	public DistributedMeasureHierarchyTransaction getTransaction() {
		// Safe cast, as it's created by createNewTransaction
		return (DistributedMeasureHierarchyTransaction) super.getTransaction();
	}

	@Override
	public DistributedMeasureHierarchyTransaction getOrCreateTransaction() {
		// Safe cast, as it's created by createNewTransaction
		return (DistributedMeasureHierarchyTransaction) super.getOrCreateTransaction();
	}


	@Override
	public DistributedMeasureHierarchyVersion getMostRecentVersion() {
		// Safe cast, as it's created by createVersion
		return (DistributedMeasureHierarchyVersion) super.getMostRecentVersion();
	}
	
	@Override
	public IMultiVersionDistributedHierarchy cloneWithNewOrdinalAndDimensionInfo(int newOrdinal, IDimensionInfo newDimensionInfo) {
		if (newOrdinal != 0) {
			throw new QuartetRuntimeException("Invalid ordinal " + newOrdinal + " for measure hierarchy. Expected 0");
		}
		final DistributedMeasureHierarchy newBase = newDimensionInfo != null ? 
				getBase().cloneWithNewDimensionInfo(newDimensionInfo) :
					getBase().clone();
		return new MultiVersionDistributedMeasureHierarchy(newBase, getMostRecentVersion().getEpoch());
	}

}
