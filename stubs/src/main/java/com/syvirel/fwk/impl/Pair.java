// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.impl;

import com.syvirel.fwk.IPair;

import java.util.AbstractMap;

/** An immutable pair, also usable as a map entry (left is the key, right the value). */
public class Pair<L, R> extends AbstractMap.SimpleImmutableEntry<L, R> implements IPair<L, R> {

	private static final long serialVersionUID = 1L;

	public Pair(L left, R right) {
		super(left, right);
	}

	@Override
	public L getLeft() {
		return getKey();
	}

	@Override
	public R getRight() {
		return getValue();
	}
}
