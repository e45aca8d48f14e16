// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cellset.impl;

import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IInternalScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The results of several retrievals, by scope: results added for the same scope are summed. */
public class ScopedAggregatesRetrievalResult implements IInternalScopedAggregatesRetrievalResult {

	protected final Map<IScopeLocation, IInternalAggregatesRetrievalResult> results = new LinkedHashMap<>();

	public synchronized void addResult(IInternalAggregatesRetrievalResult result) {
		final IInternalAggregatesRetrievalResult previous = results.get(result.getScope());
		results.put(result.getScope(),
				previous == null ? result : previous.clonePrimitives().combineWith(Collections.singletonList(result)));
	}

	@Override
	public synchronized IInternalAggregatesRetrievalResult getResult(IScopeLocation scope) {
		return results.get(scope);
	}

	@Override
	public synchronized void forEachInternalResult(IForEachInternalResultProcedure procedure) {
		results.values().forEach(procedure::execute);
	}

	@Override
	public String toString() {
		return "ScopedAggregatesRetrievalResult" + results.values();
	}
}
