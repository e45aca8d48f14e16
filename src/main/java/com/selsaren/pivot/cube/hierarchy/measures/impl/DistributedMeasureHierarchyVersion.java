/*
 * Snapshots a distributed measure hierarchy at a given epoch. The constructor hands the epoch and
 * base to the superclass and copies the base's contributor names into a set owned by this version.
 * Measure removals are forwarded to the underlying hierarchy object, and the fake-member query is
 * not supported.
 */
package com.selsaren.pivot.cube.hierarchy.measures.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.cube.hierarchy.IDistributedHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IDistributedMeasureHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasureHierarchyVersion;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Version of a {@link DistributedMeasureHierarchy}, keeping the contributors known at its creation.
 *
 */
public class DistributedMeasureHierarchyVersion
        extends MeasureHierarchyVersion
        implements IDistributedMeasureHierarchyVersion,
		IDistributedHierarchyVersion {

	/** serialVersionUID */
	private static final long serialVersionUID = -73247077783318390L;

	protected final Collection<String> contributors;

	public DistributedMeasureHierarchyVersion(IEpoch epoch, DistributedMeasureHierarchy base) {
		super(epoch, base);
		// A separate HashSet means duplicate names collapse, and later changes to the base's
		// collection do not show up here.
		this.contributors = new HashSet<String>(base.getContributors());
	}

	/**
	 * Removes the given measure members from the underlying hierarchy.
	 *
	 * @param toRemove the measures to remove
	 */
	public void removeMeasureMembers(Set<? extends IMeasureMember> toRemove) {
		// The cast requires the inherited underlying hierarchy to be a
		// DistributedMeasureHierarchy; any other type throws ClassCastException.
		final DistributedMeasureHierarchy underlying = (DistributedMeasureHierarchy) this.underlying;
		underlying.removeMeasureMembers(toRemove);
	}

	@Override
	protected DistributedMeasureHierarchy buildUnderlying(MeasureHierarchy base) {
		// A base of any other MeasureHierarchy type fails the cast with ClassCastException.
		return ((DistributedMeasureHierarchy) base).clone();
	}

	// ------------------------- IDistributedHierarchyVersion -------------------------

	/**
	 * @see com.syvirel.biz.pivot.cube.hierarchy.IDistributedHierarchyVersion#getContributors()
	 */
	@Override
	public Collection<String> getContributors() {
		// Returns the live set, not a copy, so callers that modify it change this version's
		// contributors.
		return this.contributors;
	}

	/**
	 * @see com.syvirel.biz.pivot.cube.hierarchy.IDistributedHierarchyVersion#hasFakeMember()
	 */
	@Override
	public boolean hasFakeMember() {
		// Every call throws, so callers must not query fake members on this version.
		throw new UnsupportedOperationException();
	}

}
