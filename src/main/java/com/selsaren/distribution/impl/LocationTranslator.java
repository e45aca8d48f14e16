package com.selsaren.distribution.impl;

import com.selsaren.messenger.message.impl.DistributedMessagesDescription.HierarchyDescription;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.distribution.ILocationTranslator;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class is in charge of translating location generated from the global point of view
 * to location expressed from a local point of view and vice versa.
 *
 */
public class LocationTranslator implements ILocationTranslator {

	/** The associated factory */
	protected final LocationTranslatorFactory factory;

	/** The global hierarchies (most up to date set of hierarchies for the application) */
	protected final List<? extends IHierarchy> globalHierarchies;

	/** The local hierarchies description */
	protected final List<? extends HierarchyDescription> localHierarchiesDescription;

	/** The members to use in hierarchies used in the target but not in the base */
	protected final SortedMap<Integer, Object> missingHierarchyMember;


	/** Full constructor */
	public LocationTranslator(LocationTranslatorFactory factory,
			List<? extends HierarchyDescription> localHierarchiesDescription,
			List<? extends IHierarchy> globalHierarchies) {
		super();
		this.factory = factory;
		this.missingHierarchyMember = new TreeMap<>();

		this.globalHierarchies = globalHierarchies;
		this.localHierarchiesDescription = localHierarchiesDescription;

		//populates the missingHierarchy member
		final int[][] missingHierarchiesMatrix = factory.missingHierarchiesMatrix;
		int numMissingHierarchies = missingHierarchiesMatrix.length;

		for(int i = 0; i < numMissingHierarchies; i++) {
			int globalHierachyIdx = missingHierarchiesMatrix[i][0];
			// Indices in the missing-hierarchies matrix skip the first entry of the global
			// hierarchy list, hence the +1. The TreeMap keeps members in ascending global index
			// order.
			missingHierarchyMember.put(globalHierachyIdx, HierarchiesUtil.getDefaultMember(this.globalHierarchies.get(globalHierachyIdx + 1)));
		}
	}

	@Override
	public ILocation translatefromGlobal(ILocation location) {
		final int[][] mapping = factory.globalToLocalMapping;
		// One slot per local hierarchy. mapping[d] is [global hierarchy index, global level index
		// for each local level], or null.
		Object[][] locArray = new Object[mapping.length][];

		for(int d = 0; d < mapping.length; d++) {
			int[] hierarchicalMapping = mapping[d];
			if (hierarchicalMapping == null) {
				// The local hierarchy is not in the global vision: the location stays at its top
				final ILevelInfo topLevel = localHierarchiesDescription.get(d + 1).getLevels().get(0);
				locArray[d] = new Object[] { topLevel.getClassificationType() == ILevelInfo.ClassificationType.ALL ? "AllMember" : "EMPTY" };
				continue;
			}
			int globalHierarchicalIdx = hierarchicalMapping[0];

			List<Object> coords = new ArrayList<Object>(hierarchicalMapping.length - 1);

			//it may occurs the location expressed the hierarchy at a lower depth than
			//registered in the mapping. In this case only go to the level registered in the mapping.
			int globalHierarchicalDepth = location.getLevelDepth(globalHierarchicalIdx);

			for(int l = 1; l< hierarchicalMapping.length; l++) {
				int globalLvlIdx = hierarchicalMapping[l];
				// Coordinates stop at the first level the location does not reach. For example,
				// depth 2 with mapping {g, 0, 1, 2} keeps only levels 0 and 1.
				if(globalLvlIdx >= globalHierarchicalDepth) {
					break;
				}
				coords.add(location.getCoordinate(globalHierarchicalIdx, globalLvlIdx));
			}
			locArray[d] = coords.toArray();
		}

		return new Location(locArray);
	}

	public Collection<ILocation> translateFromLocal(ILocation location, ILocation scope) {
		final ILocation translatedLocation;
		switch (factory.currentDataReplication) {
		case REPLICATE_ON_SLICER:
			// Missing hierarchies may not be scoped deeper than their first level. Otherwise the
			// result could fall outside the scope.
			if(!this.checkValidScopesDepth(scope, factory.missingHierarchiesMatrix)) {
				return Collections.emptyList();
			}
			translatedLocation = internalTranslateFromLocal(location, scope);
			if (translatedLocation == null) {
				return Collections.emptyList();
			}
			break;
		case REPLICATE:
			// No depth check is made here. A null result is handled after the switch.
			translatedLocation = internalTranslateFromLocal(location, scope);
			break;
		case NO_REPLICATION:
			int[][] missingHierarchiesMatrix = factory.missingHierarchiesMatrix;
			if (!this.checkValidScopesDepth(scope, missingHierarchiesMatrix)) {
				return Collections.emptyList();
			}
			ILocation _translatedLocation = internalTranslateFromLocal(location, scope);
			if (_translatedLocation == null) {
				return Collections.emptyList();
			}
			// Missing hierarchies get their default members, passed in ascending global index
			// order.
			final ILocation defaultLocation = LocationUtil.valuesToLocation(
					_translatedLocation,
					missingHierarchiesMatrix,
					this.missingHierarchyMember.values().toArray());
			// A single location is returned with no range expansion, and only when the translation
			// lies within that default location.
			if (LocationUtil.belongsToScope(_translatedLocation, defaultLocation)) {
				return Collections.singletonList(defaultLocation);
			} else {
				return Collections.emptyList();
			}
		default:
			throw new QuartetRuntimeException("Unknown type of data replication " + factory.currentDataReplication);
		}
		if (translatedLocation == null) {
			return Collections.emptyList();
		} else if (translatedLocation.isRange()) {
			// A range is expanded against the global hierarchies into individual locations.
			return LocationUtil.expandAll(this.globalHierarchies, Collections.singletonList(translatedLocation));
		} else {
			return Collections.singleton(translatedLocation);
		}
	}

	/**
	 * Translates a location express in a local vision and returns a new location expressed in the global
	 * vision. The structure is kept the same as much as possible except for the missing hierarchies.
	 * E.g. If the local mapping contains <0: {hier0, 0, 1}> and a missing hierarchy, a [A, B] entry has
	 * to be translate to the entry [A, B, MISSING].
	 *
	 * @param location the location expressed in the local vision
	 * @param scope the scope of the translated location
	 * @return the translated location, or null if it cannot be expressed within the scope
	 */
	protected ILocation internalTranslateFromLocal(
			ILocation location,
			ILocation scope) {
		final int[][] mapping = factory.localToGlobalMapping;
		// Starts from the scope's coordinates, so positions not written below keep the scope's
		// value.
		Object[][] locArray = scope.arrayCopy();
		for(int d = 0; d < mapping.length; d++) {

			int[] hierarchyMapping = mapping[d];
			if(hierarchyMapping!=null) {
				int localHierarchyIdx = hierarchyMapping[0];

				boolean useDatamember = false;
				//From leaf to root
				for(int l = locArray[d].length - 1; l >= 0; l--) {

					// Index l + 1 skips the hierarchy index stored at position 0. A negative entry
					// means the level is absent locally.
					final int localLevelIdx = hierarchyMapping[l + 1];
					if(localLevelIdx >= 0) {
						Object coordinate = location.getCoordinate(localHierarchyIdx, localLevelIdx);
						if (coordinate != null && coordinate.equals("_DATAMEMBER_")) {
							useDatamember = true;
						}
						locArray[d][l] = coordinate;
					} else {
						//Found a missing hierarchy or level in the base so
						//use a default member as the translated coordinate
						//if possible. If not, stop the process and return null.
						int numLevels = localHierarchiesDescription
								.get(localHierarchyIdx + 1)
								.getLevels()
								.size() - 1;
						// The level is deeper than the local hierarchy's last level index, so the
						// location cannot be expressed.
						if(l > numLevels) {
							//The level is deeper than the local hierarchy
							return null;
						}

						//If data member is used, use it at this level
						Object disc;
						if (useDatamember) {
							disc = "_DATAMEMBER_";
						} else {
							disc = getMissingLevelDiscriminator(d, l);
						}
						//Check the scope to be coherent
						if(LocationUtil.doesCoordinateBelongToScope(locArray[d][l], disc)) {
							locArray[d][l] = disc;
						} else {
							return null;
						}

					}
				}
			}
		}
		return new Location(locArray);
	}

	protected Object getMissingLevelDiscriminator(int hierachyIdx, int levelIdx) {
		ILevelInfo lvlInfo = globalHierarchies
				.get(hierachyIdx + 1)
				.getLevels()
				.get(levelIdx)
				.getLevelInfo();
		return (lvlInfo.getClassificationType() == ILevelInfo.ClassificationType.ALL)
				? "AllMember"
				: "EMPTY";
	}

	/**
	 * Checks that the scope does not go deeper than one level in any missing hierarchy.
	 * Otherwise the translated location would not be a subset of the scope.
	 *
	 * @param scope the scope to check
	 * @param missingHierarchyMatrix the missing hierarchies
	 * @return whether the scope is valid
	 */
	protected boolean checkValidScopesDepth(ILocation scope, int[][] missingHierarchyMatrix) {
		for(int i = 0; i < missingHierarchyMatrix.length; i++) {
			int missingDepth = scope.getLevelDepth(missingHierarchyMatrix[i][0]);
			// A depth of 0 or 1 is accepted; anything deeper is rejected.
			if(missingDepth  > 1) {
				return false;
			}
		}
		return true;
	}


	@Override
	public Map<Integer, Object> getMissingHierarchiesMember() {
		// Returns the internal map itself, so changes made through it affect this translator.
		return this.missingHierarchyMember;
	}
}
