// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.hierarchy.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IMeasureHierarchyCollector;
import com.selsaren.pivot.hierarchy.IMeasureHierarchyTransaction;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasureHierarchy;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;

/** The transaction of a measure hierarchy: it collects the measures to add, merged into the base at the commit. */
public class MeasureHierarchyTransaction implements IMeasureHierarchyTransaction {

	protected final MeasureHierarchy base;
	protected IMeasureHierarchyCollector addedDelta;
	protected IMeasureHierarchyCollector removedDelta;

	public MeasureHierarchyTransaction(MeasureHierarchy base) {
		this.base = base;
		this.addedDelta = createCollector(base);
		this.removedDelta = createCollector(base);
	}

	/** @return a new empty collector of measures of the hierarchy */
	public IMeasureHierarchyCollector createCollector(MeasureHierarchy base) {
		return new MeasureHierarchy(base.getHierarchyInfo(), new ArrayList<>());
	}

	/** Adds the collected measures to the base. */
	@Override
	public void prepareCommit(IEpoch epoch) {
		try {
			base.merge(addedDelta);
		} catch (MergeException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	public void commit(IEpoch epoch) {
		// The base is up to date once prepared: the multi-version hierarchy makes the version
	}

	@Override
	public void rollback() {
		this.addedDelta = createCollector(base);
		this.removedDelta = createCollector(base);
	}
}
