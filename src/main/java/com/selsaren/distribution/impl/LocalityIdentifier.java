package com.selsaren.distribution.impl;

import com.selsaren.distribution.ILocalityIdentifier;
import com.selsaren.distribution.impl.LocalityIdentifierFactory.FieldAddresses;
import com.selsaren.distribution.impl.LocalityIdentifierFactory.MemberAddress;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An instance of this class is used to estimate, for a given pivot deployed in
 * the cluster, the set of nodes who can potentially hold records useful to
 * answer a query. According to the identified pivot, a query or a subset of a
 * query result should only be sent to a set of remote nodes.
 * 
 * <p>
 * The criteria used by this class to identify potential target addresses are
 * 
 * <ol>
 * <li>The remote nodes are part of the cluster which visible by the client
 * messenger used to compute the locality.</li>
 * <li>The requested measures have been deployed on the remote node.</li>
 * <li>If the location given as parameter contains at least one level below a
 * level corresponding to a remote partitioning field, the target address is
 * considered valid if it belongs to the set of possible addresses for that
 * field. The set of possible addresses for a field is mapped using the set of
 * addresses associated to each coordinate of the location. If the location does
 * not contains a coordinate below the located level (or contains an *), than
 * all addresses related to that field are considered as valid.
 * <li>If the locality considers that many levels can be located from a master
 * (e.g. if no location is specified), the targeted addresses will be the
 * addresses which are consistent for all level.
 * </ol>
 * 
 * 
 */
public class LocalityIdentifier implements ILocalityIdentifier {

	/**
	 * Map associating for a hierarchy/level/coordinate triplet the remote
	 * address owning the contributions having this triplet coordinate on the
	 * specified field. This map is guaranteed to contain an entry for each key
	 * in {@link #distributedFields}.
	 */
	protected final Map<Object, MemberAddress>[] membersLocationInCluster;

	/** Map associating each measures to the set of nodes where it has been deployed */
	protected final Map<String, FieldAddresses> measuresLocationInCluster;

	/** Map associating each partitioning field to the set of nodes where it has been deployed */
	protected final Map<String, FieldAddresses> fieldsLocationInCluster;

	/**
	 * For each hierarchy, points to the level index and level field indicating
	 * the aggregation level at which the field on which the hierarchy is either
	 * partitioned or replicated is positioned.
	 * 
	 * (int[0] = hierarchyIndex, int[1] = levelIndex)
	 */
	protected final int[][] distributedLevelsMap;

	/**
	 * Set of remote addresses belonging to the cluster of the pivot to
	 * distribute. This collection is typically the identifier of the distant
	 * nodes connected to the messenger.
	 */
	protected final Set<String> knownRemoteAddresses;

	/** List of partitioning/replicated fields. */
	protected final List<String> distributedFields;

	/**
	 * Constructor.
	 * 
	 * @param distributedFields
	 *            List of partitioning/replicated fields
	 * @param distributedLevelsMap
	 *            For each hierarchy, points to the level field (i.e list of
	 *            hierarchy level field) indicating the aggregation level at
	 *            which the field on which the hierarchy is either partitioned
	 *            or replicated is positioned.
	 * @param membersLocationInCluster
	 *            Map associating for a field/level/coordinate triplet the
	 *            remote address owning the contributions having this
	 *            triplet/coordinate on the specified field.
	 * @param measuresLocationInCluster
	 *            Information regarding the deployment of measures
	 * @param fieldsLocationInCluster
	 *            Information regarding the deployment of partitioning fields
	 * @param knownRemoteAddresses
	 *            List of known remote addresses to consider for the
	 *            localization
	 */
	@SuppressWarnings("unchecked")
	public LocalityIdentifier(List<String> distributedFields,
			int[][] distributedLevelsMap,
			Map<Object, MemberAddress>[] membersLocationInCluster,
			Map<String, FieldAddresses> measuresLocationInCluster,
			Map<String, FieldAddresses> fieldsLocationInCluster,
			Set<String> knownRemoteAddresses) {

		// Kept without copying. Its indices match those of distributedLevelsMap and
		// membersLocationInCluster.
		this.distributedFields = distributedFields;

		// A private copy of the known addresses, so later changes by the caller do not alter
		// localization.
		this.knownRemoteAddresses = new HashSet<>(knownRemoteAddresses);

		if (membersLocationInCluster != null) {
			// The array clone is shallow, so each per-hierarchy map is copied.
			// membersLocationInCluster must have at least distributedLevelsMap.length entries, and
			// distributedLevelsMap and fieldsLocationInCluster must be non-null here.
			this.membersLocationInCluster = membersLocationInCluster.clone();

			for (int f = 0; f < distributedLevelsMap.length; f++) {
				this.membersLocationInCluster[f] = new HashMap<>(membersLocationInCluster[f]);
			}

			// The level map array is shared with the caller, not copied.
			this.distributedLevelsMap = distributedLevelsMap;
			this.fieldsLocationInCluster = new HashMap<>();
			for (Map.Entry<String, FieldAddresses> e : fieldsLocationInCluster.entrySet()) {
				this.fieldsLocationInCluster.put(e.getKey(), e.getValue().clone());
			}
		} else {
			// Without member locations no pruning by location happens: computeTargetAddresses
			// returns every known address.
			this.membersLocationInCluster = null;
			this.distributedLevelsMap = null;
			this.fieldsLocationInCluster = null;
		}

		if (measuresLocationInCluster != null) {

			this.measuresLocationInCluster = new HashMap<>();
			for (Map.Entry<String, FieldAddresses> e : measuresLocationInCluster.entrySet()) {
				this.measuresLocationInCluster.put(e.getKey(), e.getValue().clone());
			}

		} else {
			// A null measures map disables the measure filter in getLocality.
			this.measuresLocationInCluster = null;
		}

	}

	@Override
	public boolean canBeLocalized(String member, ILocation location, String physicalMeasure) {

		Collection<String> locality = getLocality(Collections.singletonList(location), Collections.singletonList(physicalMeasure));

		// A member is localizable only if it appears in the computed locality.
		return locality != null ? locality.contains(member) : false;
	}

	@Override
	public boolean belongsToSingleCube(String physicalMeasure) {
		FieldAddresses ma = measuresLocationInCluster != null ? measuresLocationInCluster.get(physicalMeasure) : null;
		// True only when the measure is deployed on exactly one address. Unknown measures give
		// false.
		return ma != null ? ma.getAddresses().size() == 1 : false;
	}

	@Override
	public Collection<String> getLocality(Collection<? extends ILocation> locations, Collection<String> measures) {

		Set<String> foundAdresses = new HashSet<>();

		// Null or empty locations impose no location constraint, and the result then comes from
		// the measures alone.
		if (locations != null && !locations.isEmpty()) {

			for (ILocation location : locations) {
				foundAdresses.addAll(computeTargetAddresses(location));
			}

			// Locations were given but none matched, so the result is empty without looking at
			// measures.
			if (foundAdresses.isEmpty()) {
				return Collections.emptyList();
			}
		}
		
		// Without measures or measure locations, the location result is returned as is, with no
		// filter on known addresses. With neither locations nor measures the result is empty.
		if (measures != null && measuresLocationInCluster != null) {
			Set<String> measureAddresses = new HashSet<>();

			for (String measure : measures) {
				FieldAddresses ma = measuresLocationInCluster.get(measure);
				if (ma != null) {
					measureAddresses.addAll(ma.getAddresses());
				}
			}

			// Location and measure constraints are intersected. With no location constraint, the
			// measure addresses are used alone. Either way only known addresses are kept.
			if (!foundAdresses.isEmpty()) {
				foundAdresses.retainAll(measureAddresses);
			} else {
				foundAdresses.addAll(measureAddresses);
			}

			foundAdresses.retainAll(knownRemoteAddresses);
		}

		return foundAdresses;
	}

	@Override
	public Collection<String> getLocality(ILocation location, Collection<? extends IMeasureMember> measures) {

		// Measure names are deduplicated. A null collection stays null, which means no measure
		// filter.
		Collection<String> measureNames = measures == null ? null : measures.stream().map(m -> m.getName()).collect(Collectors.toSet());
		Collection<ILocation> locationList = location == null ? null : Collections.singletonList(location);

		return getLocality(locationList, measureNames);

	}

	/**
	 * Computes the possible target addresses knowing a location in the cube.
	 * 
	 * @param location
	 *            A location in the cube
	 * @return Set of possible target addresses for the given location
	 */
	protected Set<String> computeTargetAddresses(ILocation location) {


        // This returns the instance's own set. getLocality only reads it through addAll.
        if (membersLocationInCluster == null || membersLocationInCluster.length == 0) {
            // We have no clue on where the data is deployed => send everywhere.
            return knownRemoteAddresses;
        }
		/*
		 * Valid addresses so far, it is initialized to null, since it will be
		 * replaced by the list of addresses of the first distributed level
		 */
		Set<String> validAddresses = null;

		/*
		 * Iterate over the hierarchies of the cube, for each hierarchy compute
		 * the set of possible addresses to handle the cube
		 */
		for (int i = 0; i < distributedLevelsMap.length; i++) {

			// A null entry marks a hierarchy that is not distributed, and it does not constrain
			// the result.
			if (distributedLevelsMap[i] != null) {

				// Map between hierarchy/level/coordinate and cluster address
				Map<Object, MemberAddress> membersMap = membersLocationInCluster[i];

				/* The addresses to merge to the valid addresses */
				Set<String> addresses = new HashSet<>();

				/* The current hierarchy index */
				int hier = distributedLevelsMap[i][0] - 1;

				/* The level to retrieve the coordinate from */
				int lvl = distributedLevelsMap[i][1];

				// The location expresses level lvl only if its depth is greater than lvl. For
				// example, depth 2 covers levels 0 and 1 but not level 2.
				if (location.getLevelDepth(hier) > lvl) {
					Object levelDisc = location.getCoordinate(hier, lvl);

					/* The coordinate is null => All addresses are valid */
					if (levelDisc == null) {
						addresses.addAll(knownRemoteAddresses);

						String currentField = distributedFields.get(i);
						FieldAddresses fieldAddresses = fieldsLocationInCluster.get(currentField);
						if (fieldAddresses != null) {
							Set<String> contributionMembers = new HashSet<>();

							for (MemberAddress memberAddress : membersMap.values()) {
								contributionMembers.add(memberAddress.getAddress());
							}
							for (String add : fieldAddresses.getAddresses()) {
								if (!contributionMembers.contains(add)) {
									addresses.remove(add);
								}
							}
						}

					} else if (levelDisc instanceof Collection) {
						// With a list of coordinates, the owners of each listed member are united.
						// Unmapped members, or owners that are not known, add nothing.
						for (Object disc : (Collection<?>) levelDisc) {
							MemberAddress address = membersMap.get(disc);
							if (address != null && knownRemoteAddresses.contains(address.getAddress())) {
								addresses.add(address.getAddress());
							}
						}
					} else {
						// An unmapped single coordinate leaves this hierarchy's set empty, which
						// empties the final intersection.
						MemberAddress address = membersMap.get(levelDisc);
						if (address != null && knownRemoteAddresses.contains(address.getAddress())) {
							addresses.add(address.getAddress());
						}
					}
				} else {
					// The desired level has not been reached => All addresses are valid
					addresses.addAll(knownRemoteAddresses);
					
					String currentField = distributedFields.get(i);
					FieldAddresses fieldAddresses = fieldsLocationInCluster.get(currentField);
					if (fieldAddresses != null) {
						Set<String> contributionMembers = new HashSet<>();

						for (MemberAddress memberAddress : membersMap.values()) {
							contributionMembers.add(memberAddress.getAddress());
						}
						for (String add : fieldAddresses.getAddresses()) {
							if (!contributionMembers.contains(add)) {
								addresses.remove(add);
							}
						}
					}
				}

				// Either replace the list of valid addresses with the first one...
				if (validAddresses == null) {
					// addresses is always a fresh set, so the later retainAll calls never modify
					// knownRemoteAddresses.
					validAddresses = addresses;
				} else {
					// ...either intersect the list with the newly computed one
					validAddresses.retainAll(addresses);
				}
			}
		}

		// Null when every entry of distributedLevelsMap is null.
		return validAddresses;
	}

}
