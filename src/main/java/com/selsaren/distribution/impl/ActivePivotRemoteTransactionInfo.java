package com.selsaren.distribution.impl;

import com.selsaren.distribution.IActivePivotRemoteTransactionInfo;
import com.selsaren.distribution.IDistributedActivePivotTransaction;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.pivot.cube.provider.IExpandLocationsResult;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpander;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.LocationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

/** {@link IActivePivotRemoteTransactionInfo} implementation. */
public class ActivePivotRemoteTransactionInfo implements IActivePivotRemoteTransactionInfo {

	/** Added and existing members */
	protected final Map<IHierarchy, List<? extends IMember>> newMembers;

	/** Removed members */
	protected final Map<IHierarchy, List<? extends IMember>> removedMembers;

	/**
	 * Factory of a location expander targeting the points potentially impacted by the removal of members in this
	 * transaction.
	 */
	protected final ILocationExpanderFactory removedLocationsExpanderFactory;

	/** Epoch */
	protected final IEpoch epoch;

	/**
	 * ID of the version on top of which this information is based on.
	 */
	protected final long viewId;

	/**
	 * Ordinals of the hierarchies used as keys of newMembers, computed once in the constructor.
	 */
	protected final int[] hierarchiesWithNewMembers;

	/**
	 * Ordinals of the hierarchies used as keys of removedMembers, computed once in the
	 * constructor.
	 */
	protected final int[] hierarchiesWithRemovedMembers;

	/** CQ Engine is either reset or updated on this transaction */
	protected final boolean shouldResetCqEngine;

	/** The pivot schema is updated on this transaction. */
	protected final boolean hasSchemaChanged;

	/** Options */
	protected final Properties properties;

	/** List of Hierarchies to ActivePivot from which the information will be retrieved. */
	protected final List<? extends IHierarchy> mainHierarchies;

	/** The type of the distributed transaction. */
	protected final IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType type;

	/** Pivot Ids for each distribution address origin. */
	protected final Map<String, String> remotePivotIdByRemoteAddress;

	/**
	 * Hierarchies replacing the pivot's hierarchies for the removals in the transaction
	 */
	protected final List<? extends IHierarchy> removals;

	/** Heads for each branch. */
	protected transient Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;

	/** The most up to date current Active pivot version. */
	protected transient ActivePivotVersion pivotVersion;

	/**
	 * Constructor.
	 *
	 * @param type the type of the distributed transaction
	 * @param mainHierarchies list of {@link IHierarchy} of the pivot.
	 * @param newMembers added and existing members
	 * @param removedMembers removed members
	 * @param removals hierarchies used for the removals
	 * @param removedLocationsExpanderFactory factory of a location expander targeting the points potentially impacted by the removal of the
	 *            given members. See {@link  #removedLocationsExpanderFactory}
	 * @param remotePivotIdByRemoteAddress Pivot Ids for each distribution address origin.
	 * @param epoch the current epoch.
	 * @param viewId the {@link IHierarchy} view (revision) that the info will be based on
	 * @param shouldResetCqEngine Whether or not the CqEngine should be reset
	 * @param hasSchemaChanged Whether or not the Schema should be updated
	 * @param properties the user properties.
	 */
	public ActivePivotRemoteTransactionInfo(
			IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType type,
			List<? extends IHierarchy> mainHierarchies,
			Map<IHierarchy, List<? extends IMember>> newMembers,
			Map<IHierarchy, List<? extends IMember>> removedMembers,
			List<? extends IHierarchy> removals,
			ILocationExpanderFactory removedLocationsExpanderFactory,
			Map<String, String> remotePivotIdByRemoteAddress,
			IEpoch epoch,
			long viewId,
			boolean shouldResetCqEngine,
			boolean hasSchemaChanged,
			Properties properties) {
		super();
		this.type = type;
		this.mainHierarchies = mainHierarchies;
		this.epoch = epoch;
		this.viewId = viewId;
		this.properties = properties;
		// A null map becomes an empty map, so the ordinal extraction and the getters never see
		// null.
		this.newMembers = newMembers == null ? Collections.emptyMap() : newMembers;
		this.removedMembers = removedMembers == null ? Collections.emptyMap() : removedMembers;
		this.removals = removals;
		this.removedLocationsExpanderFactory = removedLocationsExpanderFactory;
		this.remotePivotIdByRemoteAddress = remotePivotIdByRemoteAddress;
		this.shouldResetCqEngine = shouldResetCqEngine;
		this.hasSchemaChanged = hasSchemaChanged;

		// Must run after the null replacement above, because it reads the normalized fields rather
		// than the arguments.
		this.hierarchiesWithNewMembers = HierarchiesUtil.extractOrdinals(this.newMembers.keySet());
		this.hierarchiesWithRemovedMembers = HierarchiesUtil.extractOrdinals(this.removedMembers.keySet());
	}

	/**
	 * @param branch Name of the target branch
	 * @param heads Heads of the distributed pivots for a branch
	 */
	public void setHeads(String branch, Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
		// The heads map must contain the branch. If it does not, get returns null and getVersion
		// throws a NullPointerException. A head whose version is not an ActivePivotVersion fails
		// the cast.
		if (null == branch)
			throw new IllegalArgumentException("branch cannot be null");
		this.pivotVersion = (ActivePivotVersion) heads.get(branch).getVersion();
		// Checked only when assertions are enabled.
		assert null != this.pivotVersion : branch + " " + heads.toString();
		// No modification allowed
		this.heads = Collections.unmodifiableMap(heads);
	}

	@Override
	public IActivePivotVersion getActivePivotVersion() {
		// Null until setHeads has been called.
		return pivotVersion;
	}

	public List<? extends IHierarchy> getRemovals() {
		return this.removals;
	}

	@Override
	public IDistributedActivePivotTransaction.DistributedActivePivotTransactionInfoType getType() {
		return this.type;
	}

	@Override
	public Map<String, String> getRemotePivotIdByRemoteAddress() {
		return this.remotePivotIdByRemoteAddress;
	}

	public Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads() {
		return this.heads;
	}

	/**
	 * Requires setHeads first; otherwise pivotVersion is null and this throws.
	 */
	public void setProcessingTask(ForkJoinTask<?> task) {
		this.pivotVersion.addNotificationAction(task);
	}

	public void notifyProcessingTaskCompletion(ForkJoinTask<?> task) {
		this.pivotVersion.notificationActionCompleted(task);
	}

	public long getId() {
		return this.epoch.getId();
	}

	@Override
	public IEpoch getEpoch() {
		return this.epoch;
	}

	@Override
	public long getViewId() {
		return this.viewId;
	}

	public boolean shouldReset() {
		return this.shouldResetCqEngine;
	}

	@Override
	public boolean hasSchemaChanged() {
		return this.hasSchemaChanged;
	}

	@Override
	public long getNbAddedFacts() {
		// Returns a 0/1 flag telling whether any member was added, not a number of facts.
		return newMembers != null && !newMembers.isEmpty() ? 1 : 0;
	}

	@Override
	public long getNbRemovedFacts() {
		// Returns a 0/1 flag telling whether any member was removed, not a number of facts.
		return removedMembers != null && !removedMembers.isEmpty() ? 1 : 0;
	}

	/**
	 * Both sets are computed in the calling thread before the result is filled. The added impact
	 * goes to the expanded locations, and the removed impact goes to the removal candidates.
	 */
	public void expandImpactedLocationsAsync(CountedCompleter<?> completer, Collection<ILocation> locations, IExpandLocationsResult result) {
		Set<ILocation> addedObjects = computeAddedObjectsImpact(locations);
		Set<ILocation> removedObjects = computeRemovedObjectsImpact(locations);
		result.getExpandedLocations().addAll(addedObjects);
		result.getRemovedLocationsCandidates().addAll(removedObjects);
	}

	/**
	 * Returns a mutable copy of the locations. A null or empty input gives the immutable empty
	 * set.
	 */
	public Set<ILocation> computeAddedObjectsImpact(Collection<ILocation> locations) {
		if (locations != null && !locations.isEmpty()) {
			return new HashSet<ILocation>(locations);
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * The expander factory, when present, takes priority over the removals list. On that path,
	 * locations must not be null.
	 */
	public Set<ILocation> computeRemovedObjectsImpact(Collection<ILocation> locations) {
		if (this.removedLocationsExpanderFactory != null) {
			ILocationExpander expander = this.removedLocationsExpanderFactory.create(this.mainHierarchies);
			Set<ILocation> expandedLocs = new HashSet<>();
			for (ILocation loc : locations) {
				expandedLocs.addAll(expander.expand(loc));
			}
			return expandedLocs;
		} else if (this.removals == null || this.removals.isEmpty()) {
			return Collections.emptySet();
		} else {

			// The removals must match the pivot's hierarchies one by one.
			if (this.mainHierarchies.size() != this.removals.size()) {
				throw new IllegalArgumentException("Removals and pivot's hierarchies should have the same size." + this.removals.size() + " different from " + this.mainHierarchies.size() + " Removals = " + this.removals.toString() + " , hierarchies = " + this.mainHierarchies.toString());
			}

			// Don't touch the measure dimension.
			final List<IHierarchy> pivotHierarchiesCopy = new ArrayList<>(this.mainHierarchies);
			boolean noRemovals = true;
			// Starts at 1, so index 0 always keeps the pivot's own hierarchy. A null removal also
			// keeps the pivot hierarchy. For example, hierarchies [H0, H1, H2] with removals [X,
			// null, R2] give [H0, H1, R2].
			for (int i = 1; i < pivotHierarchiesCopy.size(); ++i) {
				if (this.removals.get(i) != null) {
					pivotHierarchiesCopy.set(i, this.removals.get(i));
					noRemovals = false;
				}
			}
			// Every non-measure entry was null, so no location can be impacted.
			if (noRemovals) {
				return Collections.emptySet();
			}

			// Then we have to expand to range the locations.
			final Set<ILocation> result = LocationUtil.expandAllToRange(pivotHierarchiesCopy, locations);
			// A null expansion is treated as no impacted location.
			if (result == null) {
				return Collections.emptySet();
			}

			// Iterates over a copy because removing from the set while iterating it would throw
			// ConcurrentModificationException. Range locations that still contain a wildcard are
			// dropped.
			for (ILocation loc : new ArrayList<>(result)) {
				if (loc.isRange() && LocationUtil.hasWildcard(loc)) {
					result.remove(loc);
				}
			}

			return result;
		}
	}

	/**
	 * Returns the internal array itself; changes made by the caller are visible to this object.
	 */
	public int[] getHierarchiesWithNewMember() {
		return this.hierarchiesWithNewMembers;
	}

	public int[] getHierarchiesWithRemovedMember() {
		return this.hierarchiesWithRemovedMembers;
	}

	@Override
	public ILocationExpanderFactory createRemovedLocationExpanderFactory() {
		return this.removedLocationsExpanderFactory;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public Map<IHierarchy, List<? extends IMember>> getNewMembers() {
		return this.newMembers;
	}

	@Override
	public Map<IHierarchy, List<? extends IMember>> getRemovedMembers() {
		return this.removedMembers;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append(" [type=");
		builder.append(type);
		builder.append(", epoch=");
		builder.append(epoch);
		builder.append(", viewId=");
		builder.append(viewId);
		builder.append(", pivotVersion=");
		builder.append(pivotVersion);
		builder.append(", remotePivotIdByRemoteAddress=");
		builder.append(remotePivotIdByRemoteAddress);
		builder.append(", properties=");
		builder.append(properties);
		builder.append("]");
		return builder.toString();
	}

}
