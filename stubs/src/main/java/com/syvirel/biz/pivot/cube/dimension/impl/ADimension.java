// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.dimension.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** A dimension: its info and its hierarchies (a delta may hold null for the hierarchies it does not change). */
public abstract class ADimension<T extends IHierarchy> implements IDimension<T> {

	protected final List<T> hierarchies;
	protected final IDimensionInfo info;

	protected ADimension(List<T> hierarchies, IDimensionInfo info) {
		this.hierarchies = Collections.unmodifiableList(new ArrayList<>(hierarchies));
		this.info = info;
	}

	@Override
	public String getName() {
		return info.getName();
	}

	@Override
	public Properties getProperties() {
		return info.getProperties();
	}

	@Override
	public int getOrdinal() {
		return info.getOrdinal();
	}

	@Override
	public IDimensionInfo getDimensionInfo() {
		return info;
	}

	@Override
	public List<T> getHierarchies() {
		return hierarchies;
	}
}
