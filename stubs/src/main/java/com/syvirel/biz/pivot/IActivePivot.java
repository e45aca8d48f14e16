// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;

public interface IActivePivot {

	String getId();

	IActivePivotContext getContext();

	IActivePivotDescription getDescription();
}
