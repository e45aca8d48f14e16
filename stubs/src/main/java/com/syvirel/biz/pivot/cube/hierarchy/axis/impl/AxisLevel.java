// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import java.io.Serializable;

/** A level of an axis hierarchy, described by its level info. */
public class AxisLevel implements ILevel, Serializable {

	private static final long serialVersionUID = 1L;

	protected final ILevelInfo levelInfo;

	public AxisLevel(ILevelInfo levelInfo) {
		this.levelInfo = levelInfo;
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return levelInfo;
	}

	@Override
	public String getName() {
		return levelInfo.getName();
	}

	@Override
	public ILevelInfo.LevelType getType() {
		return levelInfo.getLevelType();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return levelInfo.getHierarchyInfo();
	}

	@Override
	public String toString() {
		return getName();
	}
}
