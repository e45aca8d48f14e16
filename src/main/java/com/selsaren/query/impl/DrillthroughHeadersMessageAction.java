/*
 * Sends a header request to each addressee node and merges the answers into one sorted list. For
 * each remote address, createMessage translates the locations for that node and builds a
 * DrillthroughHeadersMessage. Once the messages complete, onRegularCompletion installs the user
 * context snapshot taken in the constructor. It then feeds every non-null response into a
 * DrillthroughHeaderAnswerMerger, stores the merged list as the raw result and restores the
 * previous context. The merger keeps headers in a TreeSet ordered by the context's headers
 * comparator, or by name when there is none. It can be used once only, because complete() drops
 * the set.
 */
package com.selsaren.query.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.distribution.IDistributedActivePivot;
import com.selsaren.distribution.IDistributedActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.ordering.IComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.CountedCompleter;

public class DrillthroughHeadersMessageAction extends AMessageAction<List<IDrillthroughHeader>, List<IDrillthroughHeader>> {

	/** {@link java.io.Serializable#serialVersionUID} */
	private static final long serialVersionUID = 1L;

	/** Snapshot of the user context taken when this action was created. */
	protected final transient IContextSnapshot snapshot;

	/** The locations */
	protected final Collection<ILocation> locations;

	/** The measures */
	protected final Collection<String> measures;

	public DrillthroughHeadersMessageAction(CancellableCountedCompleter<?> parent,
			IDistributedActivePivotVersion pivot,
			Collection<ILocation> locations,
			Collection<String> measures,
			Collection<String> addressees,
			long messengerTimeout) {
		super(parent, pivot, addressees, messengerTimeout);
		this.locations = locations;
		this.measures = measures;
		// Taken at construction so that onRegularCompletion can reinstate this user context; the
		// field is transient and is not serialized with the action.
		this.snapshot = ContextUtils.snapshotUserContext(((IDistributedActivePivot) pivot).getContext());
	}

	@Override
	protected DrillthroughHeadersMessage createMessage(String remoteAddress) {
		// Locations are translated for each remote address separately, so each node gets its own
		// form of the same locations.
		Collection<ILocation> translatedLocations = DistributedDrillthroughExecutor.translateLocalLocations(remoteAddress, pivot, locations);
		// The pivot context's current user is sent as the user name of the message.
		return new DrillthroughHeadersMessage(((IDistributedActivePivot) pivot).getContext(), ((IDistributedActivePivot) pivot).getContext().getCurrentUser(),
				translatedLocations, measures);
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// The parent's completion runs before the merge.
		super.onRegularCompletion(caller);
		// ensureContext returns the previous context, which the finally block restores even when
		// the merge throws.
		final IContextSnapshot oldContextSnapshot = ContextUtils.ensureContext(((IDistributedActivePivot) pivot).getContext(), snapshot);
		try {
			// The merger is built after ensureContext, so it reads its comparator from the context
			// just installed.
			DrillthroughHeaderAnswerMerger merger = new DrillthroughHeaderAnswerMerger(((IDistributedActivePivot) pivot).getContext());
			for (AMessageWithCountedCompleter<List<IDrillthroughHeader>> m : messages) {
				List<IDrillthroughHeader> response = m.getResult();
				// Null answers are skipped; only non-null lists reach the merger.
				if (response != null) {
					merger.add(response);
				}
			}
			this.setRawResult(merger.complete());
		} finally {
			ContextUtils.restoreContext(((IDistributedActivePivot) pivot).getContext(), oldContextSnapshot);
		}
	}

	/**
	 * This class can be used to merge some lists of drillthrough headers.
	 * It makes sure the resulting list is still sorted.
	 *
	 */
	public static class DrillthroughHeaderAnswerMerger {

		/**
		 * Becomes null once complete() has run, after which add throws.
		 */
		protected NavigableSet<IDrillthroughHeader> sortedHeaders;

		public DrillthroughHeaderAnswerMerger(IActivePivotContext context) {
			IDrillthroughProperties dtProps = context.get(IDrillthroughProperties.class);
			final IComparator<String> headersComparator;
			if (dtProps != null) {
				headersComparator = dtProps.getHeadersComparator();
			} else {
				headersComparator = null;
			}
			// With a headers comparator, a header that has a column is compared by its column name
			// and one without by its own name; a header named "Qty" on column "quantity" sorts as
			// "quantity".
			Comparator<IDrillthroughHeader> comparatorToUse = headersComparator != null ? new Comparator<IDrillthroughHeader>() {
				@Override
				public int compare(IDrillthroughHeader o1,
						IDrillthroughHeader o2) {
					return headersComparator.compare(o1.getColumn() != null ? o1.getColumn().getColumnName() : o1.getName(), o2.getColumn() != null ? o2.getColumn().getColumnName() : o2.getName());
				}
			} : new Comparator<IDrillthroughHeader>() {
				@Override
				public int compare(IDrillthroughHeader o1,
						IDrillthroughHeader o2) {
					// Without a comparator, headers are ordered by the natural string order of
					// their names.
					return o1.getName().compareTo(o2.getName());
				}
			};
			// A TreeSet keeps one element per comparator-equal key, so headers from several nodes
			// that compare equal collapse into the first one added.
			this.sortedHeaders = new TreeSet<>(comparatorToUse);
		}

		public void add(List<IDrillthroughHeader> headersToMerge) {
			if (this.sortedHeaders == null) {
				throw new QuartetRuntimeException("Cannot add additional rows to be merged. complete() has already be called.");
			}
			this.sortedHeaders.addAll(headersToMerge);
		}

		public List<IDrillthroughHeader> complete() {
			// Iterating the TreeSet yields ascending order, so the list comes out sorted;
			// complete() may be called only once, since it nulls the set.
			final List<IDrillthroughHeader> result = new ArrayList<>(this.sortedHeaders);
			this.sortedHeaders = null;
			return result;
		}
	}
}
