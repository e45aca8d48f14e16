// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IBranch;

/** A branch of the cube, known by its name. */
public class Branch implements IBranch {

	private static final long serialVersionUID = 1L;

	/** The name of the branch that holds the committed data of the cube. */
	public static final String MASTER = "master";

	protected final String name;

	public Branch(String name) {
		this.name = name;
	}

	public static Branch masterBranch() {
		return new Branch(MASTER);
	}

	@Override
	public Class<IBranch> getContextInterface() {
		return IBranch.class;
	}

	@Override
	public Branch clone() {
		try {
			return (Branch) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Branch && name.equals(((Branch) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "Branch[" + name + "]";
	}
}
