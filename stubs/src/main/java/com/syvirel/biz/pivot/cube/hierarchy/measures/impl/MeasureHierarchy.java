// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.List;

/** The hierarchy whose members are the measures. */
public class MeasureHierarchy implements IMeasureHierarchy {

	protected final IHierarchyInfo hierarchyInfo;
	protected final List<IMeasureMember> measures;

	public MeasureHierarchy(IHierarchyInfo hierarchyInfo, List<? extends IMeasureMember> measures) {
		this.hierarchyInfo = hierarchyInfo;
		this.measures = List.copyOf(measures);
	}

	@Override
	public String getName() {
		return hierarchyInfo.getName();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchyInfo;
	}

	@Override
	public int getOrdinal() {
		return hierarchyInfo.getOrdinal();
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers() {
		return measures;
	}
}
