// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.store.part.IPartitioning;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The aggregate provider of a cube that holds facts: each version keeps, for each point location of the facts (in each
 * hierarchy, the fact's path from the first level, e.g. {AllMember, D1}), the sum of each measure and the number of
 * facts ({@value #CONTRIBUTORS_COUNT}); a retrieval sums the points of its scope up to the scope's depths, so
 * {AllMember} gives the total of a hierarchy and {AllMember, null} one point per member of its second level.
 */
public class LeafAggregateProvider extends AMultiVersionGlobalAggregateProvider<LeafAggregateProvider.LeafBase, LeafAggregateProvider.LeafVersion> {

	/** The measure that counts the facts */
	public static final String CONTRIBUTORS_COUNT = "contributors.COUNT";

	public LeafAggregateProvider(IHierarchicalMapping mapping, List<? extends IMultiVersionHierarchy> hierarchies, Properties properties,
			IEpoch initialEpoch) {
		this.base = new LeafBase(mapping, hierarchies, properties);
		setLatest(new LeafVersion(initialEpoch, base, Collections.emptyMap()));
	}

	@Override
	protected IGlobalAggregateProviderTransaction createNewTransaction() {
		return new LeafTransaction(base);
	}

	@Override
	protected LeafVersion createVersion(IEpoch epoch, IGlobalAggregateProviderTransaction transaction) {
		final Map<ILocation, Map<String, Object>> points = new HashMap<>();
		latest.points.forEach((point, values) -> points.put(point, new HashMap<>(values)));
		if (transaction != null) {
			final PointCollector collector = ((LeafTransaction) transaction).contributionCollector;
			if (collector != null) {
				collector.points.forEach((point, values) -> values.forEach((measure, value) -> add(points, point, measure, value)));
			}
		}
		return new LeafVersion(epoch, base, points);
	}

	protected static void add(Map<ILocation, Map<String, Object>> points, ILocation point, String measure, Object value) {
		if (value != null) {
			points.computeIfAbsent(point, p -> new HashMap<>()).merge(measure, value, PointListRetrievalResult::sum);
		}
	}

	/** The base of the provider: a single partition. */
	public static class LeafBase extends AGlobalAggregateProviderBase {

		public LeafBase(IHierarchicalMapping mapping, List<? extends IMultiVersionHierarchy> hierarchies, Properties properties) {
			super(mapping, hierarchies, properties);
		}

		@Override
		public String getType() {
			return "LEAF";
		}

		@Override
		public IPartitioning getPartitioning() {
			return ActivePivotAggregatesRetriever.NULL_PARTITIONING;
		}
	}

	/** Sums the contributions of facts per point. */
	public static class PointCollector implements IGlobalAggregateCollector {

		protected final Map<ILocation, Map<String, Object>> points = new HashMap<>();

		@Override
		public synchronized void contribute(ILocation point, Map<String, ?> measureValues) {
			measureValues.forEach((measure, value) -> add(points, point, measure, value));
			add(points, point, CONTRIBUTORS_COUNT, 1L);
		}
	}

	/** A transaction: its contributions are added to the version it commits. */
	public static class LeafTransaction extends AGlobalAggregateProviderTransaction<LeafBase, PointCollector> {

		public LeafTransaction(LeafBase base) {
			super(base);
		}

		@Override
		public void commit(IEpoch epoch) {
			// the provider makes the new version from the collected contributions
		}

		@Override
		public void rollback() {
			contributionCollector = null;
		}

		@Override
		protected PointCollector createContributionCollector() {
			return new PointCollector();
		}

		@Override
		protected PointCollector createRemovalCollector() {
			throw new UnsupportedOperationException("The stand-in provider takes no removal of facts");
		}
	}

	/** A version: the sums per point at an epoch. */
	public static class LeafVersion extends AGlobalAggregateProviderVersion<LeafVersion, LeafBase> {

		protected final Map<ILocation, Map<String, Object>> points;

		public LeafVersion(IEpoch epoch, LeafBase base, Map<ILocation, Map<String, Object>> points) {
			super(epoch, base);
			this.points = points;
		}

		@Override
		public IAggregateProviderExecutionContext createExecutionContext() {
			return null;
		}

		@Override
		protected IInternalAggregatesRetrievalResult doRetrieveAggregates(IScopedAggregatesRetrievalDescription retrieval,
				IAggregateProviderExecutionContext executionContext) {
			final Object[][] scope = retrieval.getLocation().arrayCopy();
			final PointListRetrievalResult result = new PointListRetrievalResult(retrieval.getLocation(), retrieval.getMeasures());
			points.forEach((point, values) -> {
				final Object[][] target = project(point.arrayCopy(), scope);
				if (target != null) {
					final Location location = new Location(target);
					for (IMeasureMember measure : retrieval.getMeasures()) {
						result.contribute(location, measure.getName(), values.get(measure.getName()));
					}
				}
			});
			return result;
		}

		/** @return the point's paths cut at the scope's depths, or null if the point is not in the scope */
		protected static Object[][] project(Object[][] point, Object[][] scope) {
			if (point.length != scope.length) {
				return null;
			}
			final Object[][] target = new Object[scope.length][];
			for (int h = 0; h < scope.length; h++) {
				if (point[h].length < scope[h].length) {
					return null;
				}
				for (int l = 0; l < scope[h].length; l++) {
					if (!LocationUtil.doesCoordinateBelongToScope(scope[h][l], point[h][l])) {
						return null;
					}
				}
				target[h] = Arrays.copyOf(point[h], scope[h].length);
			}
			return target;
		}

		@Override
		public void squash(ISquashableAggregateProviderVersion versionBefore, Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {
			updateAfterSquash((LeafVersion) versionBefore, new Transition(this));
		}
	}
}
