// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.impl;

import com.syvirel.fwk.IProperty;

import java.io.Serializable;

/** A monitored attribute: its name and the name of its getter without "get". */
public class Property implements IProperty, Serializable {

	private static final long serialVersionUID = 1L;

	protected final String name;
	protected final String getterName;

	/** An attribute whose getter is named after it. */
	public Property(String name) {
		this(name, name);
	}

	public Property(String name, String getterName) {
		this.name = name;
		this.getterName = getterName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + " (get" + getterName + ")";
	}
}
