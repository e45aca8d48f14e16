// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.IProperty;

import java.io.Serializable;

public class Field implements IField, Serializable {

	private static final long serialVersionUID = 1L;

	protected final IProperty property;
	protected final String dataType;
	protected final Object defaultValue;

	public Field(IProperty property, String dataType, Object defaultValue) {
		this.property = property;
		this.dataType = dataType;
		this.defaultValue = defaultValue;
	}

	@Override
	public IProperty getProperty() {
		return property;
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String toString() {
		return property.getName() + " (" + dataType + ")";
	}
}
