// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;

import java.io.Serializable;
import java.util.Properties;

public class HierarchyInfo implements IHierarchyInfo, Serializable {

	private static final long serialVersionUID = 1L;

	protected final String name;
	protected final Properties properties;
	protected final int ordinal;
	protected final String folder;
	protected final boolean visible;
	protected final IDimensionInfo dimensionInfo;

	public HierarchyInfo(String name, Properties properties, int ordinal, String folder, boolean visible, IDimensionInfo dimensionInfo) {
		this.name = name;
		this.properties = properties;
		this.ordinal = ordinal;
		this.folder = folder;
		this.visible = visible;
		this.dimensionInfo = dimensionInfo;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public IDimensionInfo getDimensionInfo() {
		return dimensionInfo;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public String getFolder() {
		return folder;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public String toString() {
		return "Hierarchy " + name + " [" + ordinal + "]";
	}
}
