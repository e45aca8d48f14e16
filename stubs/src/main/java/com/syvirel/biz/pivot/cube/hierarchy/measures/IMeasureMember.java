// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;
import java.util.Properties;
import java.util.Set;

public interface IMeasureMember extends IMember {

	Properties getProperties();

	String getFolder();

	String getGroup();

	boolean isVisible();

	List<String> getContinuousQueryHandlerKeys();

	Set<Class<? extends IContextValue>> getContextDependencies();
}
