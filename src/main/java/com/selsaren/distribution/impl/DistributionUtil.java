package com.selsaren.distribution.impl;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.selsaren.distribution.IMultiVersionDistributedActivePivot;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IClusterView;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.messenger.impl.EmptyClusterView;
import com.selsaren.pivot.impl.MultiVersionDataActivePivot;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.UserContextRestrictionException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.Registry;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers to wait for cluster membership, stop messengers and schemas in order, and turn
 * query time limits into messenger timeouts.
 */
public class DistributionUtil {

	/** The logger for this class */
	private static final Logger DIST_LOGGER = MessagesDistribution.getLogger(DistributionUtil.class);

	/**
	 * The client-friendly host name (used for logging purposes) for the current
	 * JVM
	 */
	public static final String HOST_NAME = ManagementFactory.getRuntimeMXBean().getName();

	/**
	 * Waits until the specified number of members have joined the cluster
	 * represented by the messenger.
	 * 
	 * @param membersToWait
	 *            The number of members the messengers must wait for
	 * @param messenger
	 *            The messenger to use to wait for the members to join the
	 *            cluster
	 * @param timeout
	 *            The time to wait (in seconds) before timing out
	 * @throws InterruptedException
	 *             If the thread waiting for other cluster members gets
	 *             interrupted
	 * @throws TimeoutException
	 *             If all members don't join the cluster withing the given
	 *             timeout
	 */
	public static void awaitMembers(int membersToWait, IDistributedMessenger<?> messenger, long timeout)
			throws InterruptedException, TimeoutException {
		long startTime = System.currentTimeMillis();
		// The deadline is fixed once, so every wait in the loop shares one budget. For example, a
		// timeout of 30 gives endTime = startTime + 30000 ms.
		long endTime = startTime + MILLISECONDS.convert(timeout, SECONDS);
		
		while (true) {
			IClusterView view = messenger.getView();
			// Before any view exists, an empty view stands in so that the member count and view id
			// can still be read.
			if (view == null) {
				// Default view to compute the wait time if no view is yet
				// available
				view = EmptyClusterView.getInstance();
			}
			
			// The remaining time is recomputed on each pass, so it shrinks as views come and go.
			long waitTime = endTime - System.currentTimeMillis();
			// With enough members, the method waits for the notification of this view and returns.
			// Otherwise it waits for a different view and checks again.
			if (view.getClusterMembers().size() >= membersToWait) {
				messenger.awaitViewNotification(view.getViewId(), waitTime, MILLISECONDS);
				DIST_LOGGER.fine("Successfully waited "
						+ (System.currentTimeMillis() - startTime)
						+ " ms for " + view.getClusterMembers());
				break;
			} else {
				messenger.awaitNewView(view.getViewId(), waitTime, MILLISECONDS);
				DIST_LOGGER.fine("A new view with the following members has appeared, we need to keep waiting: "
						+ view.getClusterMembers());
			}
		}
	}

	/**
	 * 
	 * @param messengers A list of messengers to stop
	 * @param lastQuitViewIds Map of lastly known view ids, indexed by cluster id
	 */
	protected static void stopMessengers(List<IDistributedMessenger<?>> messengers, Map<String, Long> lastQuitViewIds){
		// A null or empty list does nothing.
		if ((messengers != null) && (!messengers.isEmpty())) {
			for (IDistributedMessenger<?> messenger : messengers) {
				if (messenger.getStatus() != IAgent.State.STARTED) {
					// Messenger not started => no need for waiting for synch
					// nor to stop, just continue
					continue;
				}
				String address = messenger.getAddressAsString();
				// Before quitting the messenger, wait for a stable view of the cluster
				try {
					// lastQuitViewIds holds, per cluster id, the view id read just before an
					// earlier messenger of that cluster was stopped. If the current view still has
					// that id, it predates that departure, so a newer view is awaited instead.
					Long lastQuitViewId = lastQuitViewIds.get(messenger.getView().getClusterId());
					long viewId = messenger.getView().getViewId();
					if (lastQuitViewId != null && viewId == lastQuitViewId) {
						// View has already been removed => wait for new view
						messenger.awaitNewView(viewId, 30, SECONDS);
					} else {
						// Each wait is bounded to 30 seconds. A failure is only logged, and the
						// messenger is still stopped.
						messenger.awaitViewNotification(viewId, 30, SECONDS);
					}
				} catch (Exception ex) {
					DIST_LOGGER.log(Level.WARNING, "Issue while waiting for a stable view for " + address, ex);
				}

				// The view id is read after the wait and before stop, so the next messenger of the
				// same cluster can tell whether its view is older than this departure.
				lastQuitViewIds.put(messenger.getView().getClusterId(), messenger.getView().getViewId());
				try {
					messenger.stop();
				} catch (Exception ex) {
					DIST_LOGGER.log(Level.WARNING, "Issue while stopping the messenger for " + address, ex);
				}
			}
		}
	}

	/**
	 * Simple method to stop a list of messengers, including waiting for view
	 * notifications and logging
	 * 
	 * @param messengers
	 *            A list of messengers to stop
	 */
	public static void stopMessengers(List<IDistributedMessenger<?>> messengers) {
		// A fresh map means no earlier departures are known.
		stopMessengers(messengers, new HashMap<>());
	}

	protected static void stopSchemaDistribution(IActivePivotSchema schema, Map<String, Long> lastQuitViewIds) {
		
		// A stopped schema is skipped entirely.
		if (schema.getStatus()==IAgent.State.STOPPED) {
			// Nothing to do
			return;
		}
		
		List<IDistributedMessenger<?>> dataMessengers = new ArrayList<>();
		List<IDistributedMessenger<?>> queryMessengers = new ArrayList<>();
		for (String pivotId : schema.getPivotIds()) {
			IMultiVersionActivePivot pivot = schema.retrieveActivePivot(pivotId);
			// A pivot can land in both lists, so its messengers may be stopped once from each
			// list.
			if (pivot.isDistributed()) {
				queryMessengers.add(((IMultiVersionDistributedActivePivot) pivot).getMessenger());
			}
			if (pivot instanceof MultiVersionDataActivePivot) {
				dataMessengers.add(((MultiVersionDataActivePivot) pivot).getMessenger());
			}
		}
		// Stop the query messengers after stopping the data ones
		dataMessengers.addAll(queryMessengers);
		// The shared map carries view ids between the data and query messengers, and across
		// schemas.
		stopMessengers(dataMessengers, lastQuitViewIds);
	}
	
	/**
	 * Shutdown distribution for a given list of schemas.
	 * 
	 * @param schemas Schemas to stop
	 */
	public static void stopSchemasDistribution(IActivePivotSchema... schemas) {

		if ((schemas == null) || (schemas.length == 0)) {
			// Nothing to do
			return;
		}
		
		// One map serves all schemas, so a departure recorded while stopping one schema is taken
		// into account for messengers of the same cluster in later schemas.
		Map<String, Long> lastQuitViewIds = new HashMap<>();

		for (IActivePivotSchema schema : schemas) {
			stopSchemaDistribution(schema, lastQuitViewIds);
		}

	}
	
	/**
	 * Shutdown the distribution for an active pivot manager
	 * 
	 * @param manager The manager to stop
	 */
	public static void stopDistribution(final IActivePivotManager manager) {
		// Schemas are stopped in the iteration order of the manager's schema map values.
		stopSchemasDistribution(manager.getSchemas().values().toArray(new IActivePivotSchema[0]));
	}
	
	/**
	 * Retrieves the query timeout of a {@link IDistributedActivePivot}. The timeout is looked for
	 * in the following order:
	 * <ul>
	 * <li> In the {@link IActivePivot#getContext() user context} of the ActivePivot
	 * <li> In the {@link IActivePivotDescription#getSharedContexts() shared context} of the 
	 * description of the ActivePivot
	 * </ul>
	 * 
	 * @param pivot The pivot to look the timeout into
	 * @param useDefault If true, the default behavior will be to return 
	 * a {@link IQueriesTimeLimit} with a timeout of 30
	 * when no timeout is found. If false, will simply return null for no timeout found in any
	 * of the contexts.
	 * @return The timeout to apply, null if none found in any of the contexts
	 */
	public static IQueriesTimeLimit retrieveQueriesTimeLimit(IActivePivot pivot, boolean useDefault) {
		IQueriesTimeLimit timeLimit = null;
		try {
			// The user context is checked first. A restriction exception is treated as no limit
			// found.
			timeLimit = pivot.getContext().get(IQueriesTimeLimit.class);
		} catch (UserContextRestrictionException e) {
			// No time limit found, means we will keep on
		}
		if (timeLimit == null) {
			// No user context set for the timeout, checking the description
			List<IContextValue> sharedContext = pivot.getDescription().getSharedContexts().getValues();
			if (sharedContext != null && !sharedContext.isEmpty()) {
				for(int i=0; i<sharedContext.size(); i++) {
					IContextValue value = sharedContext.get(i);
					if (value instanceof IQueriesTimeLimit) {
						timeLimit = (IQueriesTimeLimit) value;
						break;
					}
				}
			}
		}
		// The default is created only when asked for. With useDefault false, null is returned.
		if (timeLimit == null && useDefault) {
			// No timeout found or not allowed to return null, return the default one
			timeLimit = Registry.create(IQueriesTimeLimit.class, 30);
		}
		return timeLimit;
	}
	
	/**
	 * Retrieves the query timeout of a {@link IDistributedActivePivot} and translates it into
	 * a messenger timeout with the following mapping:
	 * <ul>
	 * <li> given query timeout is null => {@link IDistributedMessenger#getDefaultTimeout()}
	 * <li> positive query timeout => queryTimeout x 1000
	 * <li> zero or negative query timeout => {@link Integer#MAX_VALUE}
	 * </ul>
	 * 
	 * The retrieved query timeout is looked for in the following order:
	 * <ul>
	 * <li> In the {@link IActivePivot#getContext() user context} of the ActivePivot
	 * <li> In the {@link IActivePivotDescription#getSharedContexts() shared context} of the 
	 * description of the ActivePivot
	 * </ul>
	 * 
	 * @param pivot The pivot to look the timeout into
	 * @param messenger The messenger we want to delegate the timeout to
	 * @return The timeout to apply to the messenger
	 * 
	 * @see #retrieveQueriesTimeLimit(IActivePivot, boolean)
	 */
	public static long computeMessengerTimeout(IActivePivot pivot, IDistributedMessenger<?> messenger) {
		// useDefault is false so that a missing limit falls back to the messenger's own default,
		// not to the value 30.
		IQueriesTimeLimit queriesTimeLimit = retrieveQueriesTimeLimit(pivot, false);
		// A positive limit is converted to milliseconds, e.g. 45 gives 45000. The 1000L keeps the
		// product in long arithmetic. Zero or negative gives Integer.MAX_VALUE.
		return queriesTimeLimit == null ? messenger.getDefaultTimeout()
				: queriesTimeLimit.getTimeLimitInSeconds() > 0 ? queriesTimeLimit.getTimeLimitInSeconds() * 1000L : Integer.MAX_VALUE;
	}
}
