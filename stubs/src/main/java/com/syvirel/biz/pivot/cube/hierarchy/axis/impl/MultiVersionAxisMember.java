// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.syvirel.fwk.ordering.IComparator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A member of a multi-version axis hierarchy: it records the epochs at which it was added and removed, and holds its
 * children (ordered by the comparator of their level) whatever their existence.
 */
public class MultiVersionAxisMember implements IMultiVersionAxisMember, Serializable {

	private static final long serialVersionUID = 1L;

	protected final Underlying underlying;
	protected final MultiVersionAxisMember parent;
	protected final int deepestLevelOrdinal;
	protected final Map<Object, MultiVersionAxisMember> children;
	/** From each epoch at which the existence of the member changed, whether it exists. */
	protected final TreeMap<Long, Boolean> existence = new TreeMap<>();
	/** How many facts (leaves) contribute to the member now. */
	protected long contributorsCount;

	/**
	 * @param epoch the id of the epoch from which the member exists
	 * @param parent the parent member, null for the root member and the members of the first level
	 * @param comparator the order of the children, or null for their order of arrival
	 */
	public MultiVersionAxisMember(Object discriminator, String name, long epoch, ILevelInfo levelInfo, MultiVersionAxisMember parent,
			IComparator<Object> comparator, int deepestLevelOrdinal) {
		this.underlying = new Underlying(discriminator, name, levelInfo, parent == null ? null : parent.underlying);
		this.parent = parent;
		this.deepestLevelOrdinal = deepestLevelOrdinal;
		this.children = comparator == null ? new LinkedHashMap<>() : new TreeMap<>(comparator);
		this.existence.put(epoch, Boolean.TRUE);
	}

	@Override
	public IAxisMember getUnderlying() {
		return underlying;
	}

	public int getDepth() {
		return underlying.getDepth();
	}

	@Override
	public boolean exists(long epoch) {
		final Map.Entry<Long, Boolean> e = existence.floorEntry(epoch);
		return e != null && e.getValue();
	}

	/** Marks the member as existing, or not, from the epoch on. */
	public void setExists(long epoch, boolean exists) {
		existence.tailMap(epoch, true).clear();
		existence.put(epoch, exists);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <M extends IMultiVersionAxisMember> Collection<M> getChildren() {
		return (Collection<M>) children.values();
	}

	/** @return the child with that discriminator, whatever its existence, or null */
	public MultiVersionAxisMember getChild(Object discriminator) {
		return children.get(discriminator);
	}

	public void addChild(MultiVersionAxisMember child) {
		children.put(child.underlying.getDiscriminator(), child);
	}

	/** @return whether no child exists at the epoch */
	public boolean isLeaf(long epoch) {
		for (MultiVersionAxisMember child : children.values()) {
			if (child.exists(epoch)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + Arrays.toString(underlying.getObjectPath()) + ", count=" + contributorsCount
				+ ", existence=" + existence + "]";
	}

	/** The member as seen by the versions; it knows the multi-version member it belongs to. */
	protected class Underlying extends AxisMember {

		private static final long serialVersionUID = 1L;

		protected Underlying(Object discriminator, String name, ILevelInfo levelInfo, IAxisMember parent) {
			super(discriminator, name, levelInfo, parent);
		}

		protected MultiVersionAxisMember getOwner() {
			return MultiVersionAxisMember.this;
		}
	}
}
