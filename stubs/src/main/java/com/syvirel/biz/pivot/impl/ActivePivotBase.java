// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.definitions.IActivePivotDescription;

import java.util.Properties;

/** The base of a cube: its id, its description and the multi-version cube built on it. */
public class ActivePivotBase {

	protected final String id;
	protected final IActivePivotDescription description;
	protected MultiVersionActivePivot mvPivot;
	protected Properties properties;

	public ActivePivotBase(String id, IActivePivotDescription description) {
		this.id = id;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	protected MultiVersionActivePivot getMvPivot() {
		return mvPivot;
	}
}
