package com.selsaren.distribution.impl;

import com.selsaren.distribution.ILocalityIdentifier;
import com.selsaren.distribution.ILocalityIdentifierFactory;
import com.selsaren.messenger.message.impl.DistributedMessagesDescription.HierarchyDescription;
import com.selsaren.store.record.IRecordFormat;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Simple identifier factory that keeps track of where the data is located in the cluster.
 */
public class LocalityIdentifierFactory implements ILocalityIdentifierFactory {
	/** Serial version UID */
	private static final long serialVersionUID = 1L;
	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(LocalityIdentifierFactory.class.getName());
	/** The plugin key for this implementation */
	protected static final String PLUGIN_KEY = "SIMPLE_IDENTIFIER";
	/** ID of the application this factory belongs to */
	protected final String applicationId;
	/** Name of the distributed fields */
	protected final List<String> distributedFields;
	/**
	 * To map each distributing level to the position of its hierarchy in the list of hierarchies
	 * description that will be shared with other remote subcubes
	 */
	protected int[][] distributedLevelsMap;
	/** Keeps track of the remote addresses to which each distributing field key belongs to */
	protected final Map<Object, MemberAddress>[] membersLocationInCluster;
	/**
	 * Keeps track of the remote addresses to which each measure belongs to, among the known measures
	 */
	protected final Map<String, FieldAddresses> measuresLocationInCluster;
	/**
	 * Keeps track of the remote addresses in which a field is part of the dataset, among the distributed fields
	 */
	protected final Map<String, FieldAddresses> fieldsLocationInCluster;
	/** The the latest applied view ID */
	protected final AtomicLong lastViewId;
	
	/**
	 * Creates an empty factory without any view ID information associated to it for a list of distribution fields.
	 *
	 * @param applicationId the id of the application
	 * @param distributedFields the names of the distributing levels, may be null
	 */
	public LocalityIdentifierFactory(String applicationId, List<String> distributedFields) {
		// A view ID of -1 means no view has been applied yet, so createIdentifier fails for any
		// other ID until a contribution or removal sets one.
		this(applicationId, distributedFields, new AtomicLong(-1));
	}
	
	/**
	 * Creates an empty factory associated with a view ID for a list of distribution fields.
	 *
	 * @param applicationId the id of the application
	 * @param distributedFields the names of the distributing levels, may be null
	 * @param lastViewId the view ID associated to the factory. Cannot be null.
	 */
	public LocalityIdentifierFactory(String applicationId, List<String> distributedFields, AtomicLong lastViewId) {
		super();
		this.distributedFields = distributedFields;
		// The caller's AtomicLong is kept as is, so another holder of the same instance sees every
		// view ID this factory sets.
		this.lastViewId = lastViewId;
		this.applicationId = applicationId;
		// With no distributing fields, member and field locations are not tracked. Measure
		// locations are always tracked, which is why their map is created in both branches.
		if (distributedFields == null || distributedFields.isEmpty()) {
			this.membersLocationInCluster = null;
			this.distributedLevelsMap = null;
			this.fieldsLocationInCluster = null;
		} else {
			final int numberOfDistributedFields = distributedFields.size();
			// One map per distributing field, at the same index as the field in distributedFields.
			this.membersLocationInCluster = new Map[numberOfDistributedFields];
			for (int j = 0; j < numberOfDistributedFields; j++) {
				this.membersLocationInCluster[j] = new HashMap<Object, MemberAddress>();
			}
			this.distributedLevelsMap = new int[numberOfDistributedFields][];
			this.fieldsLocationInCluster = new HashMap<>();
		}
		this.measuresLocationInCluster = new HashMap<>();
	}

	@Override
	synchronized public ILocalityIdentifier createIdentifier(long viewId, Set<String> knownRemoteAddresses) {
		// An identifier can only be built for the view that was last applied to this factory.
		if (lastViewId.get() != viewId) {
			throw new QuartetRuntimeException("Inconsistent state of the factory. "
					+ "The view id of the factory is " + lastViewId
					+ " but a new identifier for the view " + viewId
					+ " was requested.");
		}
		// This shortcut only applies without distributing fields. With fields, a full identifier
		// is returned even while all maps are still empty.
		if (membersLocationInCluster == null && measuresLocationInCluster.isEmpty()) {
			// Factory does not know location of anything so return an empty identifier.
			// This is the case if the factory has no distribution fields and was not partially populated yet.
			return new EmptyLocalityIdentifier(knownRemoteAddresses);
		}

		return new LocalityIdentifier(
				distributedFields,
				distributedLevelsMap,
				membersLocationInCluster,
				measuresLocationInCluster,
				fieldsLocationInCluster,
				knownRemoteAddresses
				);
	}

	@Override
	synchronized public void addNewDataCube(
			List<? extends IHierarchy> contributionsDelta,
			List<? extends HierarchyDescription> globalHierarchies,
			String remoteAddress,
			String subClusterId,
			long viewId) {
		//TODO use subClusterId
		if (contributionsDelta != null && !contributionsDelta.isEmpty()) {
			// A node's earlier member locations are dropped first, so its new contribution
			// replaces them when they are re-added below.
			clearMembersLocationInCluster(remoteAddress);
			fillMeasuresLocationInCluster(remoteAddress, contributionsDelta);
			if (distributedFields != null) {
				final int[][] localDistributedLevelsMap = createDistributedLevelsMap(contributionsDelta);
				// Rebuilds the global field positions. This throws if any distributing field is
				// absent from the global levels.
				initializeDistributedLevelsMap(globalHierarchies, true);
				int nbField = localDistributedLevelsMap.length;
				for (int f = 0; f < nbField; f++) {
					// A field is recorded at this address only when one of this node's hierarchies
					// has a level with that name.
					if (localDistributedLevelsMap[f] != null) {
						fillFieldsLocationInCluster(remoteAddress, distributedFields.get(f));
					}
				}
			}
		}
		// Runs even for an empty contribution, so the view ID still advances.
		validateAndContributeHierarchies(contributionsDelta, null, remoteAddress, viewId);
	}

	public synchronized void updateGlobalHierachies(List<? extends HierarchyDescription> globalHierarchies) {
		if (distributedFields != null) {
			initializeDistributedLevelsMap(globalHierarchies, false);
		}
	}
	
	@Override
	synchronized public void validateAndContributeHierarchies(
			List<? extends IHierarchy> contributionsDelta,
			List<? extends IHierarchy> removalDelta,
			String remoteAddress,
			long viewId) {
		// Without distributing fields, only the view ID is updated.
		if (membersLocationInCluster != null) {
			if (contributionsDelta != null && contributionsDelta.size() > 0) {
				final int[][] localDistributedLevelsMap = createDistributedLevelsMap(contributionsDelta);
				int nbField = localDistributedLevelsMap.length;
				for (int f = 0; f < nbField; f++) {
					if (localDistributedLevelsMap[f] != null) {
						// Entry [hierarchy position in the delta list, depth of the level within
						// that hierarchy].
						final int hierIdx = localDistributedLevelsMap[f][0];
						final int lvlIdx = localDistributedLevelsMap[f][1];
						final Map<Object, MemberAddress> membersMap = membersLocationInCluster[f];
						for (IAxisMember member : retrieveDistributedMembers(contributionsDelta, hierIdx, lvlIdx)) {
							final Object disc = member.getDiscriminator();
							// the global default member is not tracked
							if (IRecordFormat.GLOBAL_DEFAULT_OBJECT.equals(disc)) {
								continue;
							}
							final MemberAddress addressInCluster = membersMap.get(disc);
							if (addressInCluster == null) {
								membersMap.put(disc, new MemberAddress(remoteAddress, countValidLeaves(member)));
							} else {
								// A distributing member may live at only one address. Members
								// earlier in this delta are already recorded when this throws, and
								// the view ID is left unchanged.
								if (!remoteAddress.equals(addressInCluster.getAddress())) {
									throw new IllegalArgumentException("The member " + disc
											+ " belongs to more than one cube " + remoteAddress + " and " + addressInCluster.getAddress());
								} else {
									// The same address contributing again adds its valid leaves to
									// the existing count.
									addressInCluster.incrementCount(countValidLeaves(member));
								}
							}
						}
					}
				}
			}
			if (removalDelta != null && removalDelta.size() > 0) {
				final int[][] localDistributedLevelsMap = createDistributedLevelsMap(removalDelta);
				int nbField = localDistributedLevelsMap.length;
				for (int f = 0; f < nbField; f++) {
					if (localDistributedLevelsMap[f] != null) {
						final int hierIdx = localDistributedLevelsMap[f][0];
						final int lvlIdx = localDistributedLevelsMap[f][1];
						final Map<Object, MemberAddress> membersMap = membersLocationInCluster[f];
						for (IAxisMember member : retrieveDistributedMembers(removalDelta, hierIdx, lvlIdx)) {
							final Object disc = member.getDiscriminator();
							// the global default member is not tracked
							if (IRecordFormat.GLOBAL_DEFAULT_OBJECT.equals(disc)) {
								continue;
							}
							final MemberAddress addressInCluster = membersMap.get(disc);
							if (addressInCluster == null) {
								// Removing a member that was never contributed throws and leaves
								// the view ID unchanged.
								throw new IllegalArgumentException("Removing unknown distributing coordinates: " + disc);
							} else {
								// The entry is dropped only when its leaf count reaches exactly
								// zero.
								if (addressInCluster.decrementCount(countValidLeaves(member))) {
									membersMap.remove(disc);
								}
							}
						}
					}
				}
			}
		}
		
		// Reached only after both deltas were applied without an exception.
		this.lastViewId.set(viewId);
	}
	
	/**
	 * Calculates and initiates the field positions map.
	 *
	 * @param globalHierarchies the global hierarchies description
	 * @param newData indicates whether new data been added previously
	 */
	protected void initializeDistributedLevelsMap(
			List<? extends HierarchyDescription> globalHierarchies,
			boolean newData) {
		if (distributedFields == null) {
			return;
		}
		// Built anew on every call, so positions from a previous global vision never survive.
		this.distributedLevelsMap = new int[distributedFields.size()][];
		for (HierarchyDescription globalHierarchy : globalHierarchies) {
			int depth = 0;
			for (ILevelInfo lvl : globalHierarchy.getLevels()) {
				final int index = distributedFields.indexOf(lvl.getName());
				if (index != -1) {
					// If several hierarchies have a level with the same name, the last one in the
					// list wins. Depth counts every level from the first, starting at 0.
					this.distributedLevelsMap[index] = new int[] { globalHierarchy.getHierarchyInfo().getOrdinal(), depth };
				}
				depth += 1;
			}
		}

		// check presence of all distributed fields if the distributed fields are known
		List<String> unfoundDistributedLevels = null;
		for (int i = 0; i < this.distributedLevelsMap.length; i++) {
			if (this.distributedLevelsMap[i] == null) {
				if (unfoundDistributedLevels == null) {
					unfoundDistributedLevels = new ArrayList<String>();
				}
				unfoundDistributedLevels.add(distributedFields.get(i));
			}
		}

		if (unfoundDistributedLevels != null && !unfoundDistributedLevels.isEmpty()) {
			// When this throws, distributedLevelsMap has already been replaced with the partial
			// map. The message lists only non-measure levels that are not classified ALL.
			List<String> lvlNames = new ArrayList<>();
			for (HierarchyDescription globalHierarchy : globalHierarchies) {
				if (HierarchiesUtil.isMeasureHierarchy(globalHierarchy.getHierarchyInfo())) {
					continue;
				}
				for (ILevelInfo lvl : globalHierarchy.getLevels()) {
					if (lvl.getClassificationType() != ILevelInfo.ClassificationType.ALL) {
						lvlNames.add(lvl.getName());
					}
				}
			}
			throw new QuartetRuntimeException(
					"The following distributed fields '" + unfoundDistributedLevels
							+ "' cannot be found among these levels "
							+ lvlNames
							+ " belonging to the application '" + this.applicationId + "'");
		}
	}

	/**
	 * Returns the hierarchy and level numbers for each distributing field contributed by a node.
	 *
	 * @param contributionsDelta the contribution
	 * @return null if there are no distributed fields, otherwise an array from the distributing field
	 * ordinal to an array [hierarchy ordinal in the contribution, depth of the distributing level in the hierarchy],
	 * null for the fields that are not contributed
	 */
	protected int[][] createDistributedLevelsMap(List<? extends IHierarchy> contributionsDelta) {
		if (distributedFields == null) {
			return null;
		}
		final int[][] localDistributedLevelsMap = new int[distributedFields.size()][];
		// Null entries still take a position, so ordinals match the list indices used by
		// retrieveDistributedMembers. For example, [measures, null, H] gives H ordinal 2.
		int localOrdinal = 0;
		for (IHierarchy deltaHierarchy : contributionsDelta) {
			if (deltaHierarchy == null) {
				localOrdinal += 1;
				continue;
			}
			int depth = 0;
			for (ILevel lvl : deltaHierarchy.getLevels()) {
				final int index = distributedFields.indexOf(lvl.getName());
				if (index != -1) {
					// If the name appears at several levels, the last one found wins.
					localDistributedLevelsMap[index] = new int[] { localOrdinal, depth };
				}
				depth += 1;
			}
			localOrdinal += 1;
		}
		return localDistributedLevelsMap;
	}

	/**
	 * Fills the set that contains the addresses of the nodes that contribute to each measure.
	 * 
	 * @param remoteAddress the node to which the contribution is coming from
	 * @param remoteContributions the contribution
	 */
	protected void fillMeasuresLocationInCluster(
			String remoteAddress,
			List<? extends IHierarchy> remoteContributions) {
		// Fill the measures 
		if (!HierarchiesUtil.isMeasureHierarchy(remoteContributions.get(0))) {
			// The measure hierarchy must be the first contribution. An empty list fails on get(0)
			// before this check.
			throw new QuartetRuntimeException("The measure hierarchy was expected to be in the list of contributions: " + remoteContributions);
		}
		final IMeasureHierarchy measureHierarchy = (IMeasureHierarchy) remoteContributions.get(0);
		for (IMeasureMember measure : measureHierarchy.retrieveMembers()) {
			// Addresses are kept in a set, so a repeated contribution from the same node adds
			// nothing.
			final FieldAddresses measureAddresses = this.measuresLocationInCluster.get(measure.getName());
			if (measureAddresses == null) {
				this.measuresLocationInCluster.put(measure.getName(), new FieldAddresses(remoteAddress));
			} else {
				measureAddresses
						.addInstance(
								remoteAddress);
			}
		}
	}

	/**
	 * Fills the set that contains the addresses of the nodes that contribute to the field.
	 * 
	 * @param remoteAddress the node to which the contribution is coming from
	 * @param field the field
	 */
	protected void fillFieldsLocationInCluster(
			String remoteAddress,
			String field) {
		final FieldAddresses fieldAddresses = this.fieldsLocationInCluster.get(field);
		if (fieldAddresses == null) {
			this.fieldsLocationInCluster.put(field, new FieldAddresses(remoteAddress));
		} else {
			fieldAddresses
					.addInstance(
							remoteAddress);
		}
	}
	
	/**
	 * Returns the distributed members found at a certain hierarchy ordinal and depth.
	 * 
	 * @param deltaHierarchies the hierarchies to explore
	 * @param hierarchyOrdinal the hierarchy ordinal for search
	 * @param depth the depth for search
	 * @return the list of the members in a certain hierarchy ordinal and depth
	 */
	protected List<? extends IAxisMember> retrieveDistributedMembers(
			List<? extends IHierarchy> deltaHierarchies,
			int hierarchyOrdinal,
			int depth) {
		// The delta may be shorter than the position recorded for the field; that case yields no
		// members.
		if (hierarchyOrdinal >= deltaHierarchies.size()) {
			return Collections.emptyList();
		}
		// Assumes every non-null entry at a distributing position is an axis hierarchy.
		final IAxisHierarchy hier = (IAxisHierarchy) deltaHierarchies.get(hierarchyOrdinal);
		if (hier == null) {
			return Collections.emptyList();
		}
		return hier.retrieveMembers(depth);
	}

	/**
	 * Returns the number of leaves of a specified node described in the member.
	 * 
	 * @param member the member from which to get the leaves
	 * @return the number of leaves described in the member
	 */
	protected int countValidLeaves(IAxisMember member) {
		// Only transactional members expose children and contributor counts, so other member types
		// are rejected.
		if (!(member instanceof ITransactionalAxisMember)) {
			throw new IllegalArgumentException(
					MessageUtil.formMessage(
							"activepivot-distribution",
							"EXC_INVALID_MEMBER_TYPE",
							new Object[] { member.getClass().getSimpleName() }));
		}
		final ITransactionalAxisMember _member = (ITransactionalAxisMember) member;
		int count = 0;
		final Map<Object, ? extends ITransactionalAxisMember> children = _member.getChildren();
		// A leaf counts only if it has contributors. For example, children A (2 contributors) and
		// B (0 contributors), both without children, give 1.
		if (children.isEmpty()) {
			if (_member.getContributorsCount() > 0) {
				// this is a valid leaf
				count += 1;
			}
		} else {
			for (ITransactionalAxisMember child : children.values()) {
				count += countValidLeaves(child);
			}
		}
		return count;
	}

	@Override
	synchronized public void removeMembersFromCube(
			Set<String> removedMembers,
			List<? extends HierarchyDescription> globalHierarchies,
			long viewId,
			boolean discard) {
		// When discard is false, all known locations are kept. Only the levels map and the view ID
		// are refreshed.
		if (discard) {
			// forget every location known for the removed addresses
			for (String removeMember : removedMembers) {
				// A measure whose last address is removed loses its entry entirely.
				removeMember(measuresLocationInCluster, removeMember);
				if (fieldsLocationInCluster != null) {
					removeMember(fieldsLocationInCluster, removeMember);
				}
				clearMembersLocationInCluster(removeMember);
			}
		}
		// recompute the distributed levels map
		if (distributedFields != null) {
			initializeDistributedLevelsMap(globalHierarchies, false);
		}
		lastViewId.set(viewId);
	}

	/**
	 * For each of the entry in the locationInCluster, remove the corresponding entry for removeMemberAddress.
	 */
	protected void removeMember(
			Map<String, FieldAddresses> locationInCluster,
			String removeMemberAddress) {
		final Iterator<Entry<String, FieldAddresses>> it = locationInCluster.entrySet().iterator();
		while (it.hasNext()) {
			final Entry<String, FieldAddresses> entry = it.next();
			// The entry is removed through the iterator because removing it through the map while
			// iterating would fail.
			if (entry.getValue().removeInstance(removeMemberAddress)) {
				it.remove();
			}
		}
	}

	/**
	 * Removes all references to the distributing field members that belong to a remote address.
	 * 
	 * @param address the address from which to remove the references
	 */
	protected void clearMembersLocationInCluster(String address) {
		if (distributedFields == null) {
			return;
		}
		for (int f = 0; f < distributedFields.size(); f++) {
			// Removal goes through the iterator for the same reason as in removeMember.
			final Iterator<Entry<Object, MemberAddress>> it = membersLocationInCluster[f].entrySet().iterator();
			while (it.hasNext()) {
				final Entry<Object, MemberAddress> entry = it.next();
				if (address.equals(entry.getValue().getAddress()))
					it.remove();
			}
		}
	}
	
	@Override
	public boolean isNativeMeasure(String measure) {
		// Native measures are recognized by name prefix, so any suffix after these prefixes also
		// matches.
		return measure.startsWith("contributors.COUNT") || measure.startsWith("update.TIMESTAMP");
	}
	
	public String getType() {
		return PLUGIN_KEY;
	}

	public static class MemberAddress {
		/** The address of the node associated to the member */
		protected final String address;
		/** The number of valid leaves of the member */
		protected volatile int count  = 0;
		/**
		 * Constructor.
		 *
		 * @param address the address
		 * @param initialCount the initial count
		 */
		public MemberAddress(String address, int initialCount) {
			super();
			this.address = address;
			this.count = initialCount;
		}
		/**
		 * @return the address
		 */
		public String getAddress() {
			return address;
		}
		/**
		 * @param toAdd the value to add to the count
		 */
		public void incrementCount(int toAdd) {
			this.count += toAdd;
		}
		/**
		 * @param toRemove decrement the count
		 * @return whether the new current count is equal to 0 
		 * or in other word if the member is no longer present 
		 * at this address
		 */
		public boolean decrementCount(int toRemove) {
			this.count -= toRemove;
			// True only when the count lands exactly on zero.
			return 0 == this.count;
		}
		@Override
		public String toString() {
			return getClass().getSimpleName() + " [address=" + address + ", count=" + count + "]";
		}
	}
	
	/**
	 * Class that keeps track of the addresses of the nodes in which a field/measure is part of the dataset.
	 */
	public static class FieldAddresses {

		/** Addresses of the nodes in which the field is part of the dataset */
		protected Set<String> addresses;

		/** Constructor */
		public FieldAddresses() {
			// used by clone
		}

		/**
		 * Constructor.
		 * With initial address.
		 *
		 * @param address any address belonging to a node in which the field is part of the dataset, can be null
		 */
		public FieldAddresses(String address) {
			// A null address gives an empty set.
			this.addresses = new HashSet<>();
			if (address != null) {
				this.addresses.add(address);
			}
		}

		public Set<String> getAddresses() {
			return addresses;
		}

		public void addInstance(String toAdd) {
			this.addresses.add(toAdd);
		}

		public boolean removeInstance(String toRemove) {
			// Returns true whenever the set is now empty, whether or not the address was present.
			this.addresses.remove(toRemove);
			return this.addresses.isEmpty();
		}

		@Override
		protected FieldAddresses clone() {
			final FieldAddresses measureAddresses = new FieldAddresses();
			// The set is copied, so later changes to the clone do not reach this instance.
			measureAddresses.addresses = new HashSet<>(this.addresses);
			return measureAddresses;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " [addresses=" + addresses + "]";
		}
	}
}
