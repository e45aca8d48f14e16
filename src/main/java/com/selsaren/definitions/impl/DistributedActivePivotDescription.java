package com.selsaren.definitions.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotDescription;

import java.util.Collections;
import java.util.List;

/**
 * The description of a query cube: it has no hierarchies or measures of its own, it takes those of the data cubes.
 */
public class DistributedActivePivotDescription extends ActivePivotDescription implements IDistributedActivePivotDescription {

	/**
	 * Constructor.
	 *
	 * @param sharedContexts The context values shared by all the users of the cube
	 */
	public DistributedActivePivotDescription(List<IContextValue> sharedContexts) {
		super(Collections.emptyList(), Collections.emptyList(), sharedContexts);
	}

}
