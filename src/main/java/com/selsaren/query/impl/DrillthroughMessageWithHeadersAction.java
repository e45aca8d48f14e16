package com.selsaren.query.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.distribution.IDistributedActivePivot;
import com.selsaren.distribution.IDistributedActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Sends a drillthrough query to the data cubes, each with the locations translated for it and the names of the
 * headers of the query cube, and merges the rows they send back: the rows of each data cube, in the order of the
 * addressees, each row ending with the address of its data cube.
 */
public class DrillthroughMessageWithHeadersAction extends AMessageAction<List<Object[]>, DrillthroughMessageWithHeaders.DrillthroughMessageWithHeadersAnswer> {

	private static final long serialVersionUID = 1L;

	/** The query, on the locations of the query cube */
	protected final IDrillthroughQuery drillthroughQuery;
	/** The names of the headers of the rows */
	protected final List<String> headerNames;

	/**
	 * Constructor.
	 *
	 * @param parent The parent task, or <code>null</code>
	 * @param pivot The version of the query cube
	 * @param addressees The data cubes that hold facts under the locations
	 * @param messengerTimeout The timeout of the messages
	 * @param drillthroughQuery The query, on the locations of the query cube
	 * @param headerNames The names of the headers of the rows
	 */
	public DrillthroughMessageWithHeadersAction(CancellableCountedCompleter<?> parent, IDistributedActivePivotVersion pivot, Collection<String> addressees,
			long messengerTimeout, IDrillthroughQuery drillthroughQuery, List<String> headerNames) {
		super(parent, pivot, addressees, messengerTimeout);
		this.drillthroughQuery = drillthroughQuery;
		this.headerNames = headerNames;
	}

	@Override
	protected DrillthroughMessageWithHeaders createMessage(String addressee) {
		final Collection<ILocation> translatedLocations = DistributedDrillthroughExecutor.translateLocalLocations(addressee, pivot, drillthroughQuery.getLocations());
		return new DrillthroughMessageWithHeaders(headerNames, new DrillthroughQuery(translatedLocations, drillthroughQuery.getMeasures()),
				((IDistributedActivePivot) pivot).getContext(), ((IDistributedActivePivot) pivot).getContext().getCurrentUser());
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		super.onRegularCompletion(caller);
		final List<Object[]> rows = new ArrayList<>();
		for (AMessageWithCountedCompleter<DrillthroughMessageWithHeaders.DrillthroughMessageWithHeadersAnswer> message : messages) {
			final DrillthroughMessageWithHeaders.DrillthroughMessageWithHeadersAnswer answer = message.getResult();
			if (answer != null && answer.result != null) {
				for (Object[] row : answer.result) {
					final Object[] withCube = Arrays.copyOf(row, row.length + 1);
					withCube[row.length] = answer.dataCubeAddress;
					rows.add(withCube);
				}
			}
		}
		setRawResult(rows);
	}

}
