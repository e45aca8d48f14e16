// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.util.impl;

import java.util.HashSet;
import java.util.Set;

public final class QfsCollections {

	private QfsCollections() {
	}

	/** Adds the element to the set, created if null, and returns the set. */
	public static <T> Set<T> addToSet(Set<T> set, T element) {
		final Set<T> result = set == null ? new HashSet<>() : set;
		result.add(element);
		return result;
	}
}
