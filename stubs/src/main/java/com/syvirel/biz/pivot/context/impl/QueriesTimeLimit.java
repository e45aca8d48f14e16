// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.fwk.QuartetExtendedPluginValue;

@QuartetExtendedPluginValue(intf = IQueriesTimeLimit.class, key = "QueriesTimeLimit")
public class QueriesTimeLimit implements IQueriesTimeLimit {

	protected final long timeLimitInSeconds;

	public QueriesTimeLimit(int timeLimitInSeconds) {
		this.timeLimitInSeconds = timeLimitInSeconds;
	}

	@Override
	public long getTimeLimitInSeconds() {
		return timeLimitInSeconds;
	}

	@Override
	public String toString() {
		return "QueriesTimeLimit[" + timeLimitInSeconds + "s]";
	}
}
