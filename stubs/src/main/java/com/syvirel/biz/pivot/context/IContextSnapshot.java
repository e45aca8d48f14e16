// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context;

import java.io.Serializable;
import java.util.Map;

/** The context values as they were at one time. */
public interface IContextSnapshot extends IContextValueStore, Cloneable, Serializable {

	/** @return the values by their interface, null for an interface that had none */
	Map<Class<? extends IContextValue>, IContextValue> getContextValues();

	/** @return a snapshot with the values of this one and, for the interfaces this one lacks, those of the other */
	IContextSnapshot intersect(IContextSnapshot other);

	IContextSnapshot clone();
}
