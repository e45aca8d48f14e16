// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.hierarchy;

import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.util.List;

/** An axis hierarchy that collects members: a contribution or a delta. */
public interface IAxisHierarchyCollector extends IAxisHierarchy {

	/**
	 * Adds the members, with their ancestors, by their paths.
	 *
	 * @param contributeCount whether each member counts one more contributor for itself and its ancestors
	 */
	void contributeMembers(boolean contributeCount, List<? extends IAxisMember> members);

	/** Adds the members of the other collector, summing the contributor counts. */
	void merge(IAxisHierarchyCollector other) throws MergeException;
}
