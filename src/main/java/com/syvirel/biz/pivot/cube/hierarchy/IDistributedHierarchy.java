package com.syvirel.biz.pivot.cube.hierarchy;

import java.util.Collection;

/**
 * Common hierarchy class for distributed hierarchy.
 * Enables testing if a hierarchy is distributed or not
 */

public interface IDistributedHierarchy extends IHierarchy {

	/**
	 * Getter for all contributors impacting this hierarchy.
	 * @return nonnull collections of contributions.
	 */
	Collection<String> getContributors();

	/** True if this hierarchy exposes a single fake member instead of its own members. */
	boolean hasFakeMember();
}
