// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.Location;

/** A location used as a scope, with the hierarchical mapping of its cube (equal to any location of the same paths). */
public class ScopeLocation extends Location {

	private static final long serialVersionUID = 1L;

	protected final transient IHierarchicalMapping mapping;

	public ScopeLocation(ILocation location, IHierarchicalMapping mapping) {
		super(location.arrayCopy());
		this.mapping = mapping;
	}

	public IHierarchicalMapping getHierarchicalMapping() {
		return mapping;
	}
}
