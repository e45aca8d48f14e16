// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.transaction.impl;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;

import java.util.ArrayList;
import java.util.List;

/** The infos of several committed transactions of a cube, seen as one. */
public abstract class ACompositeActivePivotTransactionInfo<I extends IActivePivotTransactionInfo, P extends IMultiVersionActivePivot> {

	protected final P pivot;
	protected final List<I> infos = new ArrayList<>();

	public ACompositeActivePivotTransactionInfo(P pivot) {
		this.pivot = pivot;
	}

	/** Adds the info of the next committed transaction. */
	public void add(I info) {
		infos.add(info);
	}
}
