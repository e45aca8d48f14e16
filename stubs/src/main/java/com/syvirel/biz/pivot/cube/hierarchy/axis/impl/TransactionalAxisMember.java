// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A member of an axis hierarchy, with its children by discriminator. */
public class TransactionalAxisMember implements ITransactionalAxisMember, Serializable {

	private static final long serialVersionUID = 1L;

	protected final Object discriminator;
	protected final String name;
	protected final ILevelInfo levelInfo;
	protected final ITransactionalAxisMember parent;
	protected final int deepestLevel;
	protected final Map<Object, IAxisMember> childMembers = new LinkedHashMap<>();
	/** How many facts contribute to this member. */
	protected long contributorCount;

	public TransactionalAxisMember(Object discriminator, String name, ILevelInfo levelInfo, ITransactionalAxisMember parent, int deepestLevel) {
		this.discriminator = discriminator;
		this.name = name;
		this.levelInfo = levelInfo;
		this.parent = parent;
		this.deepestLevel = deepestLevel;
	}

	@Override
	public Object getDiscriminator() {
		return discriminator;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return levelInfo;
	}

	@Override
	public ITransactionalAxisMember getParent() {
		return parent;
	}

	@Override
	public int getDeepestLevel() {
		return deepestLevel;
	}
}
