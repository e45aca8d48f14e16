package com.selsaren.query.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.distribution.IDistributedActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;

import java.util.Collection;

/**
 * Gathers the drillthrough headers of the data cubes for the query cube's own use, when it asks the data cubes for
 * rows: the headers are merged as for the user, so that the rows follow the headers the user sees.
 */
public class InternalDrillthroughHeadersMessageAction extends DrillthroughHeadersMessageAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param parent The parent task, or <code>null</code>
	 * @param pivot The version of the query cube
	 * @param locations The locations of the query
	 * @param measures The measures of the query
	 * @param addressees The data cubes that hold facts under the locations
	 * @param messengerTimeout The timeout of the messages
	 */
	public InternalDrillthroughHeadersMessageAction(CancellableCountedCompleter<?> parent, IDistributedActivePivotVersion pivot, Collection<ILocation> locations,
			Collection<String> measures, Collection<String> addressees, long messengerTimeout) {
		super(parent, pivot, locations, measures, addressees, messengerTimeout);
	}

}
