// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.fwk.QuartetExtendedPluginValue;

@QuartetExtendedPluginValue(intf = IQueriesTimeLimit.class, key = "QueriesTimeLimit")
public class QueriesTimeLimit implements IQueriesTimeLimit {

	private static final long serialVersionUID = 1L;

	protected final long timeLimitInSeconds;

	public QueriesTimeLimit(int timeLimitInSeconds) {
		this.timeLimitInSeconds = timeLimitInSeconds;
	}

	@Override
	public long getTimeLimitInSeconds() {
		return timeLimitInSeconds;
	}

	@Override
	public Class<IQueriesTimeLimit> getContextInterface() {
		return IQueriesTimeLimit.class;
	}

	@Override
	public QueriesTimeLimit clone() {
		try {
			return (QueriesTimeLimit) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "QueriesTimeLimit[" + timeLimitInSeconds + "s]";
	}
}
