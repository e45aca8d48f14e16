// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context;

import java.io.Serializable;

/** A value of a context, registered by its interface. */
public interface IContextValue extends Cloneable, Serializable {

	/** @return the interface under which the value is registered in a context */
	Class<? extends IContextValue> getContextInterface();

	IContextValue clone();
}
