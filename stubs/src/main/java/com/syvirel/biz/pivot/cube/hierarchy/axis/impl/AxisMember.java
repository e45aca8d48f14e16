// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Properties;

/** A member of an axis hierarchy: its discriminator, name, level and parent. */
public class AxisMember implements IAxisMember, Serializable {

	private static final long serialVersionUID = 1L;

	protected final Object discriminator;
	protected final String name;
	protected final ILevelInfo levelInfo;
	/** The parent, null for the root member and the members of the first level */
	protected final IAxisMember parent;

	public AxisMember(Object discriminator, String name, ILevelInfo levelInfo, IAxisMember parent) {
		this.discriminator = discriminator;
		this.name = name;
		this.levelInfo = levelInfo;
		this.parent = parent;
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

	/** @return the parent, null for the root member and the members of the first level */
	public IAxisMember getParent() {
		return parent;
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
	public String toString() {
		return "AxisMember[" + Arrays.toString(getObjectPath()) + "]";
	}
}
