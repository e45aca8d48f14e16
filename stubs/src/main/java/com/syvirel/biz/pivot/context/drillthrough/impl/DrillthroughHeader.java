// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;

/** The header of a field of the facts, known by the field's name. */
public class DrillthroughHeader implements IDrillthroughHeader {

	private static final long serialVersionUID = 1L;

	protected final String name;

	public DrillthroughHeader(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/** @return null: a plain field has no column */
	@Override
	public IDrillthroughColumn getColumn() {
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DrillthroughHeader && name.equals(((DrillthroughHeader) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
