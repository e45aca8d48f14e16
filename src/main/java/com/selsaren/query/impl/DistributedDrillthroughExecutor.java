package com.selsaren.query.impl;

import com.selsaren.distribution.IDistributedActivePivot;
import com.selsaren.distribution.IDistributedActivePivotSession;
import com.selsaren.distribution.IDistributedActivePivotVersion;
import com.selsaren.distribution.impl.DistributionUtil;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.pivot.cube.hierarchy.measures.impl.IDistributedMeasureMember;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.distribution.ILocationTranslator;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPrefetcher;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.biz.pivot.query.aggregates.impl.ADrillthroughExecutor;
import com.syvirel.biz.pivot.query.aggregates.impl.DrillthroughExecutor;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers this executor under PLUGIN_KEY, the same value getType returns.
 */
@QuartetExtendedPluginValue(intf = IDrillthroughExecutor.class, key = DistributedDrillthroughExecutor.PLUGIN_KEY)
public class DistributedDrillthroughExecutor extends ADrillthroughExecutor<IDistributedActivePivotSession> {
	private static final long serialVersionUID = 1L;

	/** Plugin key */
	public static final String PLUGIN_KEY = "DISTRIBUTED_DT_EXECUTOR";

	/** 
	 * Context values usable in this {@link DrillthroughExecutor}. 
	 */
	protected static final List<Class<? extends IContextValue>> DRILLTHROUGH_CONTEXT_VALUES =
			Arrays.asList(ISubCubeProperties.class, IDrillthroughProperties.class, IMdxContext.class, IBranch.class);

	/**
	 * Constructor
	 * @param session
	 */
	public DistributedDrillthroughExecutor(IDistributedActivePivotSession session) {
		super(session, null);
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	/**
	 * Headers are computed first with internalComputation set, and only their names travel with
	 * the message. Unlike doExecuteHeaders, an empty locality is not checked here; the action is
	 * built with whatever addressees locality returns. Any exception is rethrown wrapped in
	 * QuartetRuntimeException.
	 */
	@Override
	public List<Object[]> execute(IDrillthroughQuery drillthroughQuery) {
		IDistributedActivePivotVersion pivot = session.getActivePivot();
		Collection<String> measures = drillthroughQuery.getMeasures();
		Collection<ILocation> locations = drillthroughQuery.getLocations();
		IDistributedMessenger<IActivePivotSession> messenger = pivot.getMessenger();

		try {
			final List<IDrillthroughHeader> visibleHeaders = doExecuteHeaders(locations, measures, false, true);
			final List<String> headerNames = new ArrayList<>();
			for (IDrillthroughHeader header : visibleHeaders) {
				headerNames.add(header.getName());
			}

			Collection<String> to = locality(pivot, locations, measures);
			long messengerTimeout = DistributionUtil.computeMessengerTimeout(pivot, messenger);
			final DrillthroughMessageWithHeadersAction action = new DrillthroughMessageWithHeadersAction(null, pivot, to, messengerTimeout, drillthroughQuery, headerNames);
			return (List) action.invoke();
		}
		catch(Exception ex) {
			throw new QuartetRuntimeException(ex);
		}
	}

	/**
	 * Same flow as the other execute, except the caller's headers replace the header round trip,
	 * so their order fixes the names sent.
	 */
	@Override
	public List<Object[]> execute(List<IDrillthroughHeader> headers, IDrillthroughQuery drillthroughQuery) {
		IDistributedActivePivotVersion pivot = session.getActivePivot();
		Collection<String> measures = drillthroughQuery.getMeasures();
		Collection<ILocation> locations = drillthroughQuery.getLocations();
		IDistributedMessenger<IActivePivotSession> messenger = pivot.getMessenger();

		try {
			final List<String> headerNames = new ArrayList<>();
			for (IDrillthroughHeader header : headers) {
				headerNames.add(header.getName());
			}

			Collection<String> to = locality(pivot, locations, measures);
			long messengerTimeout = DistributionUtil.computeMessengerTimeout(pivot, messenger);
			final DrillthroughMessageWithHeadersAction action = new DrillthroughMessageWithHeadersAction(null, pivot, to, messengerTimeout, drillthroughQuery, headerNames);
			return (List) action.invoke();
		}
		catch(Exception ex) {
			throw new QuartetRuntimeException(ex);
		}
	}

	/**
	 * A plain header request: internalComputation is false, so the non-internal message action is
	 * used.
	 */
	@Override
	public List<IDrillthroughHeader> executeHeaders(Collection<ILocation> locations, Collection<String> measures, boolean isDrillthroughContinuousQuery) {
		return doExecuteHeaders(locations, measures, isDrillthroughContinuousQuery, false);
	}

	/**
	 * Retrieves the drillthrough headers for the specified specifications (list of {@link ILocation} and list of measures).
	 * 
	 * @param locations
	 * @param measures
	 * @param isDrillthroughContinuousQuery boolean indicating whether this is called from a continuous query or not
	 * @param internalComputation boolean indicating whether this is called by the drillthrough executor or it is a simple pass through
	 */
	protected List<IDrillthroughHeader> doExecuteHeaders(
			Collection<ILocation> locations,
			Collection<String> measures,
			boolean isDrillthroughContinuousQuery,
			final boolean internalComputation) {
		IDistributedActivePivotVersion pivot = session.getActivePivot();
		IDistributedMessenger<IActivePivotSession> messenger = pivot.getMessenger();

		Collection<String> addressees = locality(pivot, locations, measures);
		// When no partition holds matching data, no message is sent and the header list is empty.
		if (addressees == null || addressees.isEmpty()) {
			return Collections.<IDrillthroughHeader>emptyList();
		}
		long messengerTimeout = DistributionUtil.computeMessengerTimeout(pivot, messenger);

		try {
			final DrillthroughHeadersMessageAction action = internalComputation
					? new InternalDrillthroughHeadersMessageAction(null, pivot, locations, measures, addressees, messengerTimeout)
					: new DrillthroughHeadersMessageAction(null, pivot, locations, measures, addressees, messengerTimeout);

			return (List) action.invoke();

		}
		catch(Exception ex) {
			throw new QuartetRuntimeException(ex);
		}
	}

	/**
	 * Computes set of node names / server names representing the partitions where exists data for given locations.
	 *
	 * @param pivot the distributed ActivePivot instance
	 * @param locations the list of requested locations
	 * @param measures the list of measure names
	 * @return list of query partitions
	 */
	protected Collection<String> locality(IDistributedActivePivotVersion pivot,
			Collection<ILocation> locations,
			Collection<String> measures) {
		IDrillthroughProperties dtProps =
				((IDistributedActivePivot) pivot).getContext().get(IDrillthroughProperties.class);
		// Parses as (dtProps == null || flag == null) ? false : flag, so a missing drillthrough
		// property set or an unset flag both mean the queried measures are used to narrow the
		// addressees.
		boolean ignoreQueriedMeasure = dtProps == null || dtProps.getIgnoreQueriedMeasure() == null
				? false
						: dtProps.getIgnoreQueriedMeasure();
				// If we are not querying measures, we execute the query on all PIDs
				if (!ignoreQueriedMeasure && measures != null) {
					Set<String> measureDependencies = new HashSet<>();
					for (String measure : measures) {
						measureDependencies.addAll(getUnderlyingMeasures(locations, measure, pivot.getMeasuresProvider()));
					}
					return pivot.getLocalityIdentifier().getLocality(locations, measureDependencies);
				} else {
					return pivot.getRemotePivotIdByAddress().keySet();
				}
	}


	/**
	 * Null input gives null, and empty input gives an empty list without creating a translator.
	 * Otherwise the surviving locations keep their input order and are translated for the
	 * addressee named by to.
	 */
	@SuppressWarnings("deprecation")
	public static Collection<ILocation> translateLocalLocations(String to, IDistributedActivePivotVersion pivot, Collection<ILocation> locations) {
		if (locations == null) {
			return null;
		} else if (locations.isEmpty()) {
			return Collections.emptyList();
		} else {
			final ILocationTranslator locationTranslator = pivot.createLocationTranslator(to);

			List<ILocation> localLocations = new ArrayList<ILocation>();


			switch (pivot.getDataReplicationPolicy()) {
			// Unlike NO_REPLICATION, depth 0 or 1 on the missing hierarchies is accepted and the
			// coordinate value is never compared.
			case REPLICATE_ON_SLICER: {
				// Collect all non scoped to '*' hierarchies
				Collection<Integer> missingHierarchies = locationTranslator.getMissingHierarchiesMember().keySet();

				for (ILocation loc : locations) {
					if (checkValidScopesDepth(loc, missingHierarchies))
					{
						// At this point we have cleaned up all the 'invalid' scopes (ones that must be on '*'
						localLocations.add(locationTranslator.translatefromGlobal(loc));
					}
				}
			} break;
			case REPLICATE: {
				for (ILocation loc : locations) {
					localLocations.add(locationTranslator.translatefromGlobal(loc));
				}
			} break;
			// A location is kept only if, on every hierarchy missing on the target, it has depth
			// exactly 1 and its first coordinate is null or equals that hierarchy's member. For
			// example, with member X, coordinates X and null are kept, while Y, or any depth other
			// than 1, drops the location.
			case NO_REPLICATION: {
				// We only keep the scopes that are only filtered on one member of the non-distributed hierarchy (can be the default member)
				Map<Integer, Object> missingHierarchies = locationTranslator.getMissingHierarchiesMember();

				for (ILocation locs : locations) {
					// if all hierarchies are ok we translate it
					boolean locationInScope = true;
					for (Map.Entry<Integer, Object> missingHierarchy : missingHierarchies.entrySet()) {
						Object member = missingHierarchy.getValue();
						int hierarchyOrdinal = missingHierarchy.getKey();
						// If the hierarchy has multiple depth then we will be unable to find the right coordinate
						if (locs.getLevelDepth(hierarchyOrdinal) != 1 ||
								(locs.getCoordinate(hierarchyOrdinal, 0) != null && !locs.getCoordinate(hierarchyOrdinal, 0).equals(member))) {
							locationInScope = false;
							break;
						}
					}

					if (locationInScope) {
						localLocations.add(locationTranslator.translatefromGlobal(locs));
					}
				}
			} break;
			// Any replication policy not handled above fails the whole translation.
			default: throw new QuartetRuntimeException("Unknown replication policy: " + pivot.getDataReplicationPolicy());
			}

			return localLocations;
		}
	}

	/**
	 * True when no listed hierarchy is deeper than one level, including when the collection is
	 * empty.
	 */
	protected static boolean checkValidScopesDepth(ILocation scope, Collection<Integer> missingHierarchiesIdx) {
		for (int hierarchyIdx : missingHierarchiesIdx) {
			if (scope.getLevelDepth(hierarchyIdx) > 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A DrillthroughExecutor is asked through its four-argument overload with the last flag set;
	 * any other executor gets the standard three-argument call.
	 */
	protected static List<IDrillthroughHeader> getLocalHeaders(IActivePivotSession session, Collection<ILocation> localLocations, Collection<String> localMeasures) {
		IDrillthroughExecutor exe = session.getDrillthroughExecutor();
		if (exe instanceof DrillthroughExecutor) {
			@SuppressWarnings("deprecation")
			DrillthroughExecutor executor = (DrillthroughExecutor) exe;
			return executor.executeHeaders(localLocations, localMeasures, false, true);
		} else {
			return exe.executeHeaders(localLocations, localMeasures, false);
		}
	}

	/**
	 * Post-processed measures are expanded recursively through the measures their prefetchers
	 * request over these locations. Primitive measures and distributed measure members are leaves
	 * and stand for themselves. A prefetcher returning null retrievals adds nothing, and duplicate
	 * names collapse in the set.
	 */
	protected static Set<String> getUnderlyingMeasures(Collection<ILocation> locations, IMeasureMember measure, IMeasuresProvider measuresProvider) {
		if (measure instanceof IPostProcessedMeasure && !(measure instanceof IDistributedMeasureMember)) {
			// Post-processed measure
			// Compute what they are prefetching over the locations to retrieve all measures that are used by this post-processed measure
			Set<String> measureDependencies = new HashSet<>();
			IPostProcessor<?> pp = measuresProvider.getPostProcessor((IPostProcessedMeasure) measure);
			for (IPrefetcher prefetcher : pp.getPrefetchers()) {
				Collection<? extends IAggregatesRetrievalDescription> retrievals =
						prefetcher.computeRetrievals(locations);
				if (retrievals != null) {
					for (IAggregatesRetrievalDescription retrieval : retrievals) {
						for (IMeasureMember m : retrieval.getMeasures()) {
							measureDependencies.addAll(getUnderlyingMeasures(locations, m, measuresProvider));
						}
					}
				}
			}
			return measureDependencies;
		} else {
			// Primitive measures, or distributed measure members
			return Collections.singleton(measure.getName());
		}
	}

	/**
	 * Starting from this measure name, find all the measure that must be prefetched in the given locations
	 *
	 * @param locations
	 * @param measureName
	 * @return
	 */
	protected static Set<String> getUnderlyingMeasures(Collection<ILocation> locations, String measureName, IMeasuresProvider measuresProvider) {
		// An unknown name fails with the list of available measures. The recursive calls use the
		// member overload, so this lookup only happens for the names passed in at the top level.
		IMeasureMember measure = measuresProvider.getMeasure(measureName);

		if(measure == null) {
			throw new QuartetRuntimeException("The measure " + measureName + " does not exist. Available measures are:"+ measuresProvider.getAllMeasureNames());
		}
		return getUnderlyingMeasures(locations, measure, measuresProvider);
	}
}
