// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.dimension.axis.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.dimension.impl.ADimension;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;

import java.util.List;

public class AxisDimension extends ADimension<IAxisHierarchy> {

	protected final String defaultHierarchyName;

	public AxisDimension(List<IAxisHierarchy> hierarchies, IDimensionInfo info, String defaultHierarchyName) {
		super(hierarchies, info);
		this.defaultHierarchyName = defaultHierarchyName;
	}

	@Override
	public IAxisHierarchy getDefaultHierarchy() {
		return hierarchies.stream().filter(h -> h != null && h.getName().equals(defaultHierarchyName)).findFirst().orElse(null);
	}
}
