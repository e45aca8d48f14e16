// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisHierarchyBase;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.MultiVersionAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi-version axis hierarchy whose members are the values of fields of the facts, one field per level, under the
 * member {@link HierarchiesUtil#ALL_MEMBER} of its first level if that level is of type ALL.
 */
public class FactAxisHierarchy extends MultiVersionAxisHierarchy {

	private static final long serialVersionUID = 1L;

	/** The member of the level of type ALL, if the first level is of that type, exists from the initial epoch on. */
	public FactAxisHierarchy(AxisHierarchyBase base, IEpoch initialEpoch) {
		super(base, initialEpoch);
		if (base.getLevelInfo().get(0).getClassificationType() == ILevelInfo.ClassificationType.ALL) {
			final FactTransaction allMember = createNewTransaction();
			allMember.contribute(new Object[] { HierarchiesUtil.ALL_MEMBER });
			allMember.prepareCommit(initialEpoch);
			this.latest = createVersion(initialEpoch, null);
		}
	}

	@Override
	protected FactTransaction createNewTransaction() {
		return new FactTransaction();
	}

	@Override
	public synchronized FactTransaction getOrCreateTransaction() {
		return (FactTransaction) super.getOrCreateTransaction();
	}

	/** Collects the paths of the facts; its commit adds their members to the hierarchy at the epoch. */
	public class FactTransaction implements IAxisHierarchyTransaction {

		protected IAxisHierarchyCollector collector = base.asAxisHierarchy();
		protected final List<IMember> addedMembers = new ArrayList<>();

		/** Contributes a fact: its path from the first level (the ALL member on a level of type ALL, then the values of the fields). */
		public void contribute(Object[] path) {
			AxisMember member = null;
			for (int depth = 0; depth < path.length; ++depth) {
				member = new AxisMember(path[depth], String.valueOf(path[depth]), base.getLevelInfo().get(depth), member);
			}
			collector.contributeMembers(true, List.of(member));
		}

		@Override
		public void prepareCommit(IEpoch epoch) {
			try {
				base.merge(epoch, collector, base.createMemberFactory(), false, addedMembers, null);
			} catch (MergeException e) {
				throw new QuartetRuntimeException("The facts cannot be added to the hierarchy " + getName(), e);
			}
			base.afterMerge(epoch);
		}

		@Override
		public void commit(IEpoch epoch) {
			// The version of the epoch reads the merged members
		}

		@Override
		public void rollback() {
			collector = base.asAxisHierarchy();
			addedMembers.clear();
		}

		/** @return the members that the commit added */
		public List<IMember> getAddedMembers() {
			return addedMembers;
		}

		@Override
		public String toString() {
			return "FactTransaction[" + getName() + "]";
		}
	}
}
