/*
 * Narrows a multi-version measure hierarchy that is also distributed, so that its latest version
 * and its transactions are typed as their distributed measure forms.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.selsaren.pivot.hierarchy.IDistributedMeasureHierarchyTransaction;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionDistributedHierarchy;

public interface IMultiVersionDistributedMeasureHierarchy extends IMultiVersionMeasureHierarchy, IMultiVersionDistributedHierarchy {

	@Override
	IDistributedMeasureHierarchyVersion getMostRecentVersion();
	
	@Override
	IDistributedMeasureHierarchyTransaction getTransaction();
	
	@Override
	IDistributedMeasureHierarchyTransaction getOrCreateTransaction();
	
}
