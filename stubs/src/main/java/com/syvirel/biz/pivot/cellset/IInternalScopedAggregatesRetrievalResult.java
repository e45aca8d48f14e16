// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

/** The results of several aggregates retrievals, one per scope. */
public interface IInternalScopedAggregatesRetrievalResult {

	/** Called on each result of a scoped result. */
	interface IForEachInternalResultProcedure {

		void execute(IInternalAggregatesRetrievalResult result);
	}

	/** @return the result of a scope, or null */
	IInternalAggregatesRetrievalResult getResult(IScopeLocation scope);

	void forEachInternalResult(IForEachInternalResultProcedure procedure);
}
