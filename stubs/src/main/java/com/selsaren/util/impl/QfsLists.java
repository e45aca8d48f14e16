// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.util.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QfsLists {

	private QfsLists() {
	}

	/** @return a new mutable list of {@code size} nulls, to be filled with set(index, element) */
	public static <T> List<T> createList(int size) {
		return new ArrayList<>(Collections.nCopies(size, null));
	}
}
