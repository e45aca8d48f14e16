package com.selsaren.distribution;

import com.syvirel.biz.pivot.context.IActivePivotContext;

/**
 * Additional context information available for events on {@link IDistributedActivePivot}.
 * This context is filled during initial and remote transactions and is sent together with the corresponding events.
 */
public interface IDistributedActivePivotContext extends IActivePivotContext {
	String PLUGIN_KEY = "DistributedActivePivot";

	/**
	 * @return the current user
	 */
	String getCurrentUser();
}
