// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IProperty;

/** A field of the facts: the property it reads, its data type and its default value. */
public interface IField {

	IProperty getProperty();

	/** @return the data type, e.g. {@code string}, {@code double} */
	String getDataType();

	Object getDefaultValue();
}
