/*
 * Narrows a multi-version axis hierarchy that is also distributed, so that its latest version and
 * its transactions are typed as their distributed axis forms and callers need no casts.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.selsaren.pivot.hierarchy.IDistributedAxisHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionDistributedHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IDistributedAxisHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisHierarchy;

public interface IMultiVersionDistributedAxisHierarchy
	extends IMultiVersionAxisHierarchy, IMultiVersionDistributedHierarchy {

	@Override
	IDistributedAxisHierarchyVersion getMostRecentVersion();
	
	@Override
	IDistributedAxisHierarchyTransaction getTransaction();
	
	@Override
	IDistributedAxisHierarchyTransaction getOrCreateTransaction();
	
}
