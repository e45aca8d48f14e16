package com.selsaren.distribution.impl;

import com.selsaren.distribution.IDistributedActivePivot;
import com.selsaren.distribution.ILocationTranslatorFactory;
import com.selsaren.messenger.message.impl.DistributedMessagesDescription;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.distribution.ILocationTranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Maps hierarchies and levels between the local (cube) and global (provider) schemas by name. Null
 * mappings mean the schemas line up one to one, and translation is the identity.
 */
public class LocationTranslatorFactory implements ILocationTranslatorFactory {

	/** identity */
	protected static final ILocationTranslator IDENTITY = new IdentityTranslator();

	/** local hierarchies */
	protected final List<? extends DistributedMessagesDescription.HierarchyDescription> localHierarchies;

	/** memory provider node to cube */
	protected final int[][] localToGlobalMapping;

	/** cube to memory provider node */
	protected final int[][] globalToLocalMapping;

	/** matrix (hierarchies * missed) */
	protected final int[][] missingHierarchiesMatrix;

	/** Current Data Replication Info */
	protected final IDistributedActivePivot.DataReplication currentDataReplication;

	/** Default constructor */
	public LocationTranslatorFactory() {
		// All fields null, so createTranslator always returns IDENTITY.
		currentDataReplication = null;
		globalToLocalMapping = null;
		localToGlobalMapping = null;
		missingHierarchiesMatrix = null;
		localHierarchies = null;
	}

	/**
	 * Constructor.
	 *
	 * @param localHierarchies
	 *            cube hierarchy (list)
	 * @param globalHierarchies
	 *            memory provider hierarchy (list)
	 * @param dataReplication
	 *            the data replication info corresponding to the received batch
	 */
	public LocationTranslatorFactory(List<? extends DistributedMessagesDescription.HierarchyDescription> localHierarchies,
			List<? extends DistributedMessagesDescription.HierarchyDescription> globalHierarchies, IDistributedActivePivot.DataReplication dataReplication) {
		// Keeps the full list, including the measure dimension at index 0; the parameter is
		// re-pointed to a sublist just below.
		this.localHierarchies = localHierarchies;
		currentDataReplication = dataReplication;
		// Get the hierarchies of the provider and schema
		// skip first DimensionDefinition = Measure Dimension
		localHierarchies = localHierarchies.subList(1, localHierarchies.size());
		// From here on, hierarchy indexes are relative to the sublists, one less than in the
		// original lists.
		globalHierarchies = globalHierarchies.subList(1, globalHierarchies.size());
		// [global hierarchy][global levels (+ abstract)]= local levels (+abstract)
		final int numGlobalHierarchies = globalHierarchies.size();
		final int numLocalHierarchies = localHierarchies.size();
		// Indexed by global hierarchy. Slot 0 holds the local hierarchy index; slot g+1 holds the
		// local level for global level g, or -1. Rows of unmatched global hierarchies stay null.
		final int[][] localToGlobalMapping = new int[numGlobalHierarchies][];
		// Mirror of the above: indexed by local hierarchy, slot 0 holds the global hierarchy
		// index.
		final int[][] globalToLocalMapping = new int[numLocalHierarchies][];
		final List<int[]> missingHierarchiesMatrix = new ArrayList<>();

		// Foreach dimension...
		for (int globalHierIdx = 0; globalHierIdx < numGlobalHierarchies; globalHierIdx++) {
			// ... and for each hierarchy...
			final DistributedMessagesDescription.HierarchyDescription globalHierarchy = globalHierarchies.get(globalHierIdx);
			final String globalHierName = globalHierarchy.getHierarchyInfo().getName();
			final String globalDimensionName = globalHierarchy.getHierarchyInfo().getDimensionInfo().getName();

			// ... Get name
			for (int localIdx = 0; localIdx < localHierarchies.size(); localIdx++) {
				final DistributedMessagesDescription.HierarchyDescription localHierarchy = localHierarchies.get(localIdx);
				// If the names are the same
				if (globalHierName.equals(localHierarchy.getHierarchyInfo().getName() ) && globalDimensionName.equals(localHierarchy.getHierarchyInfo().getDimensionInfo().getName())) {

					// Gets levels
					final List<? extends ILevelInfo> globalLvls = globalHierarchy.getLevels();
					final List<? extends ILevelInfo> localLvls = localHierarchy.getLevels();
					// Pre fill arrays
					final int[] hierLocalToGlobalMapping = fillHierarchicalMapping(localIdx, globalLvls, globalHierIdx, localToGlobalMapping);
					// Both directions are filled in the same pass, so a matched pair always has
					// rows in both matrices.
					final int[] hierGlobalToLocalMapping = fillHierarchicalMapping(globalHierIdx, localLvls, localIdx, globalToLocalMapping);

					for (int globalLvl = 0; globalLvl < globalLvls.size(); globalLvl++) {
						// Gets name of the global level to the local one
						final String globalLvlName = globalLvls.get(globalLvl).getName();

						for (int localLvl = 0; localLvl < localLvls.size(); localLvl++) {
							if (globalLvlName.equals(localLvls.get(localLvl).getName())) {
								// Offset by one because slot 0 holds the hierarchy index. Example:
								// global levels [ALL, Year, Month] and local levels [ALL, Month]
								// give the row [localIdx, 0, -1, 1].
								hierLocalToGlobalMapping[globalLvl + 1] = localLvl;
								hierGlobalToLocalMapping[localLvl + 1] = globalLvl;
								// With duplicate level names, the first local match wins.
								break;
							}
						}
					}
					// When we have all the information, we can stop the looking for the name
					break;
				}
			}

		}

		// By default, no translation
		boolean differentSchemas = false;
		// If the size of the hierarchies is not the same, then there is a different schema
		if (localHierarchies.size() == globalHierarchies.size()) {
			// Schemas count as equal only if every global hierarchy maps to the same index with
			// the same level count, and every level maps to its own position. Only
			// localToGlobalMapping is checked.
			query_hierarchies: for (int d = 0; d < numGlobalHierarchies && !differentSchemas; d++) {
				final int[] hierMapping = localToGlobalMapping[d];
				if (hierMapping == null) {
					differentSchemas = true; // Hierarchy was not matched by name
					break query_hierarchies;
				}
				if (hierMapping[0] != d) {
					differentSchemas = true; // Hierarchy is not at the same location
					break query_hierarchies;
				}

				// Levels:
				final int numLevels = localHierarchies.get(d).getLevels().size();
				if (numLevels != globalHierarchies.get(d).getLevels().size()) {
					differentSchemas = true; // Hierarchy levels differs
					break query_hierarchies;
				}

				for (int l = 0; l < numLevels; l++) {
					if (hierMapping[l + 1] != l) {
						differentSchemas = true; // Level is not at the same location
						break query_hierarchies;
					}
				}

			}
		} else {
			differentSchemas = true;
		}
		// Each unmatched global hierarchy is recorded as {globalIdx, 0}.
		if (differentSchemas) {
			// If there is a different schema,
			for (int d = 0; d < numGlobalHierarchies; d++) {
				final int[] hierMapping = localToGlobalMapping[d];
				// Whena dimension is completely missing in the hierarchy
				if (hierMapping == null) {
					// follow the general case, therefore
					// the size of the global hierarchy = 1 (only memberID)
					missingHierarchiesMatrix.add(new int[] {d, 0});
				}
			}
		}
		// finals
		// Convert to Matrix
		this.missingHierarchiesMatrix = differentSchemas ? missingHierarchiesMatrix.toArray(new int[missingHierarchiesMatrix.size()][]) : null;
		// Null when the schemas are equal, which makes createTranslator return IDENTITY.
		this.localToGlobalMapping = differentSchemas ? localToGlobalMapping : null;
		this.globalToLocalMapping = differentSchemas ? globalToLocalMapping : null;
	}

	/**
	 * Fills the mapping and returns the reference to the input location translator mapping.
	 *
	 * @param inputHierarchyIdx
	 *            input hierarchy idx
	 * @param targetLevels
	 *            number of levels
	 * @param targetHierarchyIdx
	 *            target hierarchy idx
	 * @param targetMapping
	 *            mapping matrix
	 * @return hierarchical location translator mapping
	 */
	protected int[] fillHierarchicalMapping(final int inputHierarchyIdx, final List<? extends ILevelInfo> targetLevels, final int targetHierarchyIdx, final int[][] targetMapping) {
		// Has one slot per level plus slot 0; levels with no match stay -1. The row is stored in
		// targetMapping before it is returned, so the caller's writes land in the matrix.
		final int[] hierarchicalLocationTranslatorMapping = new int[targetLevels.size() + 1];
		Arrays.fill(hierarchicalLocationTranslatorMapping, -1);
		hierarchicalLocationTranslatorMapping[0] = inputHierarchyIdx;
		targetMapping[targetHierarchyIdx] = hierarchicalLocationTranslatorMapping;
		return hierarchicalLocationTranslatorMapping;
	}

	/** {@inheritDoc} */
	@Override
	public int[][] getMappingFromGlobal() {
		return globalToLocalMapping;
	}

	/** {@inheritDoc} */
	@Override
	public ILocationTranslator createTranslator(final List<? extends IHierarchy> globalHierarchies) {
		// globalToLocalMapping is null exactly when the schemas matched.
		return globalToLocalMapping == null ? IDENTITY : new LocationTranslator(this, localHierarchies, globalHierarchies);
	}

	/** @return IDENTITY */
	public static ILocationTranslator getIdentity() {
		return IDENTITY;
	}

	/** Implements the Identity Location Translator */
	public static class IdentityTranslator implements ILocationTranslator {

		@Override
		public ILocation translatefromGlobal(final ILocation location) {
			return location;
		}

		/**
		 * Returns a single-element collection holding the location itself; obsoleteScope is not
		 * used.
		 */
		public Collection<ILocation> translateFromLocal(final ILocation location, final ILocation obsoleteScope) {
			return Collections.singleton(location);
		}

		@Override
		public Map<Integer, Object> getMissingHierarchiesMember() {
			return Collections.emptyMap();
		}

	}
}
