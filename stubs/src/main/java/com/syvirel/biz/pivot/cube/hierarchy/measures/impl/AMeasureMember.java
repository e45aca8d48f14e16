// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.io.Serializable;
import java.util.Properties;

public abstract class AMeasureMember implements IMeasureMember, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	protected String name;
	protected Properties properties;

	protected AMeasureMember(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/** @return a shallow copy of the measure */
	@Override
	public AMeasureMember clone() {
		try {
			return (AMeasureMember) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
