// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisHierarchy;

import java.io.Serializable;
import java.util.List;

/**
 * An axis hierarchy with a version per epoch: the versions read the members of the base at their epoch, and the commit
 * of the open transaction changes the base then makes the version of the epoch.
 */
public abstract class MultiVersionAxisHierarchy implements IMultiVersionAxisHierarchy, Serializable {

	private static final long serialVersionUID = 1L;

	protected AxisHierarchyBase base;
	protected volatile AxisHierarchyVersion latest;
	protected IAxisHierarchyTransaction transaction;

	protected MultiVersionAxisHierarchy(AxisHierarchyBase base) {
		this(base, Epoch.INITIAL_EPOCH);
	}

	protected MultiVersionAxisHierarchy(AxisHierarchyBase base, IEpoch initialEpoch) {
		this.base = base;
		this.latest = createVersion(initialEpoch, null);
	}

	protected abstract IAxisHierarchyTransaction createNewTransaction();

	protected AxisHierarchyVersion createVersion(IEpoch epoch, IAxisHierarchyTransaction transaction) {
		return new AxisHierarchyVersion(base, epoch);
	}

	/** Makes the new version the most recent one. */
	protected void afterTransactionCommit(AxisHierarchyVersion newHead) {
		latest = newHead;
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
		return base.getHierarchyInfo().getOrdinal();
	}

	@Override
	public List<AxisLevel> getLevels() {
		return base.getLevels();
	}

	@Override
	public AxisHierarchyVersion getMostRecentVersion() {
		return latest;
	}

	@Override
	public synchronized IAxisHierarchyTransaction getTransaction() {
		return transaction;
	}

	@Override
	public synchronized IAxisHierarchyTransaction getOrCreateTransaction() {
		if (transaction == null) {
			transaction = createNewTransaction();
		}
		return transaction;
	}

	@Override
	public synchronized AxisHierarchyVersion commit(IEpoch epoch) {
		final IAxisHierarchyTransaction t = transaction;
		if (t != null) {
			t.prepareCommit(epoch);
			t.commit(epoch);
		}
		final AxisHierarchyVersion version = createVersion(epoch, t);
		transaction = null;
		afterTransactionCommit(version);
		return version;
	}

	@Override
	public synchronized void rollback() {
		if (transaction != null) {
			transaction.rollback();
			transaction = null;
		}
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(int depth) {
		return latest.retrieveMembers(depth);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(Object[] path) {
		return latest.retrieveMembers(path);
	}

	@Override
	public AxisHierarchy cloneWithMembers(List<? extends IMember> members) {
		return base.cloneWithMembers(members);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getName() + "]";
	}
}
