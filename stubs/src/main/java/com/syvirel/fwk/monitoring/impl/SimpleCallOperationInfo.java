// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.monitoring.impl;

import com.syvirel.fwk.monitoring.IOperationInfo;

/** An operation that calls a method without arguments. */
public class SimpleCallOperationInfo implements IOperationInfo {

	protected final String methodName;
	protected final String description;
	protected final Class<?> returnType;

	public SimpleCallOperationInfo(String methodName, String description, Class<?> returnType) {
		this.methodName = methodName;
		this.description = description;
		this.returnType = returnType;
	}

	@Override
	public String toString() {
		return returnType.getSimpleName() + " " + methodName + "(): " + description;
	}
}
