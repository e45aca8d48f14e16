// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** A member of an axis hierarchy being built, with its children by discriminator. */
public class TransactionalAxisMember implements ITransactionalAxisMember, Serializable {

	private static final long serialVersionUID = 1L;

	protected final Object discriminator;
	protected final String name;
	protected final ILevelInfo levelInfo;
	protected final ITransactionalAxisMember parent;
	protected final int deepestLevel;
	protected final Map<Object, ITransactionalAxisMember> childMembers = new LinkedHashMap<>();
	/** How many facts (leaves) contribute to this member. */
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
	public int getDepth() {
		return levelInfo == null ? -1 : levelInfo.getOrdinal();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return levelInfo == null ? null : levelInfo.getHierarchyInfo();
	}

	@Override
	public Object[] getObjectPath() {
		if (levelInfo == null) {
			return new Object[0];
		}
		final Object[] parentPath = parent == null ? new Object[0] : parent.getObjectPath();
		final Object[] path = Arrays.copyOf(parentPath, parentPath.length + 1);
		path[parentPath.length] = discriminator;
		return path;
	}

	@Override
	public Properties getProperties() {
		return null;
	}

	@Override
	public ITransactionalAxisMember getParent() {
		return parent;
	}

	@Override
	public int getDeepestLevel() {
		return deepestLevel;
	}

	@Override
	public long getContributorsCount() {
		return contributorCount;
	}

	@Override
	public Map<Object, ITransactionalAxisMember> getChildren() {
		return childMembers;
	}

	@Override
	public boolean isLeaf() {
		return childMembers.isEmpty();
	}

	@Override
	public ITransactionalAxisMember retrieveChild(String name) {
		for (ITransactionalAxisMember child : childMembers.values()) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "TransactionalAxisMember[" + Arrays.toString(getObjectPath()) + ", count=" + contributorCount + "]";
	}
}
