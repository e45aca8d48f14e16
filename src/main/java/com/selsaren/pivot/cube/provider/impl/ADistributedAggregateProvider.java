/*
 * Supplies a distributed aggregate provider whose versions and transactions share one base
 * produced by the abstract createBase. The constructor builds that base first, then makes the
 * first version from the initial epoch and records it as the base's oldest version. Retrieval and
 * location queries on a version throw UnsupportedOperationException, while the commit lifecycle,
 * discarding and the monitoring getters do nothing or return null; only squashing does work,
 * handing the previous version to updateAfterSquash.
 */
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Aggregate provider that works in Distributed mode.
 */
public abstract class ADistributedAggregateProvider extends AMultiVersionGlobalAggregateProvider<AGlobalAggregateProviderBase, ADistributedAggregateProvider.DistributedVersion> {
	private static final long serialVersionUID = 1L;

	protected final static String DISTRIBUTED_PROVIDER = "DISTRIBUTED";

	/**
	 * Builds a new aggregate provider.
	 * 
	 * @param mapping the hierarchical descriptor
	 * @param mvHierarchies the hierarchies metadatas
	 * @param properties user specific properties
	 * @param initialEpoch the initial epoch
	 */
	public ADistributedAggregateProvider(IHierarchicalMapping mapping, List<? extends IMultiVersionHierarchy> mvHierarchies,
			Properties properties, IEpoch initialEpoch) {
		// Must run before any version is made, because createVersion passes base to each
		// DistributedVersion; as an abstract call from a constructor, it runs before subclass
		// field initializers.
		this.base = createBase(mapping, mvHierarchies, properties);
		// createVersion ignores its transaction argument, so null is accepted here.
		this.setLatest(createVersion(initialEpoch, null));
		// With a single version, latest is also the oldest.
		this.base.setOldestVersion(latest);
	}

	/** {@inheritDoc} */
	@Override
	protected IGlobalAggregateProviderTransaction createNewTransaction() {
		// Each new transaction works against the same shared base as the versions.
		return new DistributedTransaction(base);
	}

	/** {@inheritDoc} */
	@Override
	protected DistributedVersion createVersion(IEpoch epoch, IGlobalAggregateProviderTransaction transaction) {
		return new DistributedVersion(epoch, base);
	}

	/**
	 * Creates the base aggregate provider.
	 * 
	 * @param mapping the hierarchical descriptor
	 * @param mvHierarchies the hierarchies metadatas
	 * @param properties user specific properties
	 * @return the created base
	 */
	protected abstract AGlobalAggregateProviderBase createBase(IHierarchicalMapping mapping, List<? extends IMultiVersionHierarchy> mvHierarchies,
			Properties properties);

	/** {@inheritDoc} */
	public Collection<String> getMeasures() {
		// This getter and the monitoring getters below return null rather than empty values, so
		// callers must check for null.
		return null;
	}

	/** {@inheritDoc} */
	public List<IProperty> getAvailableAttributes() {
		return null;
	}

	/** {@inheritDoc} */
	public List<IOperationInfo> getAvailableOperations() {
		return null;
	}

	public IStatistics getStatistics() {
		return null;
	}

	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}

	/** Version for the aggregate provider. */
	protected static class DistributedVersion extends AGlobalAggregateProviderVersion<DistributedVersion, AGlobalAggregateProviderBase> {
		/**
		 * Constructor.
		 * 
		 * @param epoch Version epoch
		 * @param base The aggregate provider
		 */
		public DistributedVersion(IEpoch epoch, AGlobalAggregateProviderBase base) {
			super(epoch, base);
		}

		/**
		 * This version exposes no locations or partitions; asking for them throws
		 * UnsupportedOperationException.
		 */
		protected Set<ILocation> doGetAvailableLocations() {
			throw new UnsupportedOperationException();
		}

		public int getMaxPartitionId() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Returns null, so no execution context is produced for doRetrieveAggregates or
		 * createRetrievals, which both throw anyway.
		 */
		public IAggregateProviderExecutionContext createExecutionContext() {
			return null;
		}

		protected IInternalAggregatesRetrievalResult doRetrieveAggregates(IScopedAggregatesRetrievalDescription retrieval,
				IAggregateProviderExecutionContext executionContext) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void squash(ISquashableAggregateProviderVersion versionBefore, Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {
			// The previous version must be a DistributedVersion, or the cast throws
			// ClassCastException; it is handed to updateAfterSquash together with a Transition
			// from this version.
			updateAfterSquash((DistributedVersion) versionBefore, new ATransactionalVersion.Transition(this));
		}

		public IPrimitiveRetrieval[] createRetrievals(CancellableCountedCompleter<?>[] parents, IExecutionPlan executionPlan, IScopeLocation location,
				IAggregateProviderExecutionContext executionContext) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Discarding releases nothing here; the method body is empty.
		 */
		public void markAsDiscarded() {

		}
	}

	/** Transaction linked to the aggregate provider. */
	protected static class DistributedTransaction
			extends AGlobalAggregateProviderTransaction<AGlobalAggregateProviderBase, IGlobalAggregateCollector> {
		/**
		 * Constructor.
		 * 
		 * @param base The aggregate provider
		 */
		public DistributedTransaction(AGlobalAggregateProviderBase base) {
			super(base);
		}

		/**
		 * Prepare, commit and rollback, in both sync and async forms, are no-ops, so a commit
		 * changes no aggregates through this transaction, and the async forms never touch the
		 * given CountedCompleter.
		 */
		public void prepareCommit(IEpoch epoch) {}

		public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
		}

		public void commit(IEpoch epoch) {

		}

		public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
		}

		public void rollback() {}

		/**
		 * Both collectors are null, so nothing in this class gathers contributions or removals.
		 */
		protected IGlobalAggregateCollector createContributionCollector() {
			return null;
		}

		protected IGlobalAggregateCollector createRemovalCollector() {
			return null;
		}

		/**
		 * Returns at once without reading the locations, writing to result or signalling the
		 * completer.
		 */
		public void expandLocationsAsync(CountedCompleter<?> completer, List<? extends IGlobalAggregateProviderTransaction> transactions,
				List<? extends IHierarchy> rangeHierarchies, List<? extends IHierarchy> contributionHierarchies, long contributionEpoch,
				List<? extends IHierarchy> removalHierarchies, long removalEpoch, Collection<ILocation> locations, boolean computeRemovedCandidates,
				IExpandLocationsResult result) {

		}
	}

}
