// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.hierarchy.impl.MeasureHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A measure hierarchy with a version per epoch; the commit of the open transaction changes the base and makes the version. */
public class MultiVersionMeasureHierarchy implements IMultiVersionMeasureHierarchy, Serializable {

	private static final long serialVersionUID = 1L;

	protected MeasureHierarchy base;
	protected volatile MeasureHierarchyVersion latest;
	protected MeasureHierarchyTransaction transaction;

	public MultiVersionMeasureHierarchy(MeasureHierarchy base) {
		this(base, Epoch.INITIAL_EPOCH);
	}

	public MultiVersionMeasureHierarchy(MeasureHierarchy base, IEpoch initialEpoch) {
		this.base = base;
		this.latest = createVersion(initialEpoch, null);
	}

	protected MeasureHierarchyVersion createVersion(IEpoch epoch, MeasureHierarchyTransaction transaction) {
		return new MeasureHierarchyVersion(epoch, base);
	}

	protected MeasureHierarchyTransaction createNewTransaction() {
		return new MeasureHierarchyTransaction(base);
	}

	@Override
	public MeasureHierarchyVersion getMostRecentVersion() {
		return latest;
	}

	@Override
	public synchronized MeasureHierarchyTransaction getTransaction() {
		return transaction;
	}

	@Override
	public synchronized MeasureHierarchyTransaction getOrCreateTransaction() {
		if (transaction == null) {
			transaction = createNewTransaction();
		}
		return transaction;
	}

	@Override
	public synchronized MeasureHierarchyVersion commit(IEpoch epoch) {
		final MeasureHierarchyTransaction t = transaction;
		if (t != null) {
			t.prepareCommit(epoch);
			t.commit(epoch);
		}
		latest = createVersion(epoch, t);
		transaction = null;
		return latest;
	}

	@Override
	public synchronized void rollback() {
		if (transaction != null) {
			transaction.rollback();
			transaction = null;
		}
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers() {
		return latest.retrieveMembers();
	}

	/** @param depth 0 for the measures, -1 for none (the measure hierarchy has no root member) */
	@Override
	public List<? extends IMember> retrieveMembers(int depth) {
		return depth == 0 ? latest.retrieveMembers() : Collections.emptyList();
	}

	/** @param path one element: null for all the measures, a collection of names, or a name */
	@Override
	public List<? extends IMember> retrieveMembers(Object[] path) {
		if (path.length != 1) {
			return Collections.emptyList();
		}
		final List<IMeasureMember> result = new ArrayList<>();
		for (IMeasureMember m : latest.retrieveMembers()) {
			if (path[0] == null || (path[0] instanceof Collection ? ((Collection<?>) path[0]).contains(m.getName()) : path[0].equals(m.getName()))) {
				result.add(m);
			}
		}
		return result;
	}

	@Override
	public String getName() {
		return base.getName();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return base.getHierarchyInfo();
	}

	@Override
	public int getOrdinal() {
		return base.getOrdinal();
	}

	@Override
	public List<MeasureHierarchy.MeasureLevel> getLevels() {
		return base.getLevels();
	}

	@Override
	public MeasureHierarchy cloneWithMembers(List<? extends IMember> members) {
		return base.cloneWithMembers(members);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getName() + "]";
	}
}
