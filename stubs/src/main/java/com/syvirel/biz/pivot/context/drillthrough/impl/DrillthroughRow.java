// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;

import java.util.Arrays;

/** A row of a drillthrough: the values of one fact, in the order of the headers. */
public class DrillthroughRow implements IDrillthroughRow {

	protected final Object[] content;

	public DrillthroughRow(Object[] content) {
		this.content = content;
	}

	@Override
	public Object[] getContent() {
		return content;
	}

	@Override
	public String toString() {
		return Arrays.toString(content);
	}
}
