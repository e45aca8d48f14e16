// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;

public class Epoch implements IEpoch {

	private static final long serialVersionUID = 1L;

	/** The epoch of the versions a structure starts with. */
	public static final IEpoch INITIAL_EPOCH = new Epoch(0L, MASTER_BRANCH_NAME, false, 0L);

	protected final long id;
	protected final String branch;
	protected final boolean shadow;
	protected final long timestamp;
	protected final String name;

	/** An epoch of the master branch, stamped now. */
	public Epoch(long id) {
		this(id, MASTER_BRANCH_NAME, false, System.currentTimeMillis(), null);
	}

	/** An epoch without a name. */
	public Epoch(long id, String branch, boolean shadow, long timestamp) {
		this(id, branch, shadow, timestamp, null);
	}

	public Epoch(long id, String branch, boolean shadow, long timestamp, String name) {
		this.id = id;
		this.branch = branch;
		this.shadow = shadow;
		this.timestamp = timestamp;
		this.name = name;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getBranch() {
		return branch;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean isShadow() {
		return shadow;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Epoch clone() {
		try {
			return (Epoch) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return "Epoch[" + id + (name == null ? "" : " " + name) + " on " + branch + (shadow ? ", shadow" : "") + "]";
	}
}
