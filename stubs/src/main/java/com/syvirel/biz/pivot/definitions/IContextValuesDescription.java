// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions;

import com.syvirel.biz.pivot.context.IContextValue;

import java.util.List;

/** A list of context values. */
public interface IContextValuesDescription {

	List<IContextValue> getValues();
}
