// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.dimension.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;

import java.io.Serializable;
import java.util.Properties;
import java.util.Set;

public class DimensionInfo implements IDimensionInfo, Serializable {

	private static final long serialVersionUID = 1L;

	protected final String name;
	protected final Properties properties;
	protected final int ordinal;
	protected final Set<String> groups;
	protected final boolean visible;
	protected final DimensionType dimensionType;

	public DimensionInfo(String name, Properties properties, int ordinal, Set<String> groups, boolean visible, DimensionType dimensionType) {
		this.name = name;
		this.properties = properties;
		this.ordinal = ordinal;
		this.groups = groups;
		this.visible = visible;
		this.dimensionType = dimensionType;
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
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public Set<String> getGroups() {
		return groups;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public DimensionType getDimensionType() {
		return dimensionType;
	}
}
