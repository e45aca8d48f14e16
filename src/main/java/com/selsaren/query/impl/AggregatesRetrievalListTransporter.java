package com.selsaren.query.impl;

import com.selsaren.distribution.impl.LocationTranslatorFactory;
import com.selsaren.util.impl.SerializationUtil;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.distribution.ILocationTranslator;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesRetrievalDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * List of retrievals. This class help transport multiple {@link IScopeLocation} and {@link IMeasureMember} that need to be retrieved.
 *
 */
public class AggregatesRetrievalListTransporter implements Externalizable {
	protected final List<ILocation> locations;
	protected final List<String[]> measures;

	/**
	 * Instantiates a new aggregates retrieval list transporter.
	 */
	public AggregatesRetrievalListTransporter() {
		locations = new ArrayList<>();
		measures = new ArrayList<>();
	}

	/**
	 * Adds the retrieval to transport
	 *
	 * @param location the location to transport
	 * @param retrMeasures the measures to transport
	 * @param applicationId the id of the application owning the measures
	 * @param useApplicationMeasureNames whether to use application measure names or local ones
	 */
	public void addRetrieval(IScopeLocation location, Collection<? extends IMeasureMember> retrMeasures, String applicationId, boolean useApplicationMeasureNames) {
		locations.add(location);

		// Convert retrieved measures in array of strings.
		int numMeasures = retrMeasures.size();
		String[] retrMeasuresArray = new String[numMeasures];

		int idx = 0;
		for (IMeasureMember measure : retrMeasures) {
			retrMeasuresArray[idx++] = measure.getName();
		}

		// Manage potential transformations of the measure names.
		Collection<String> retrLocalMeasureNames = MeasuresUtil.cleanseMeasureNames(Arrays.asList(retrMeasuresArray),
				useApplicationMeasureNames,
				applicationId);

		// Add the clean measure names.
		measures.add(retrLocalMeasureNames.toArray(new String[0]));
	}

	/**
	 * @param index the index of a retrieval
	 * @return the location of the retrieval
	 */
	public ILocation getRetrievalLocation(int index) {
		return locations.get(index);
	}

	/**
	 * @param index the index of a retrieval
	 * @return the measures name of the retrieval
	 */
	public String[] getRetrievalMeasures(int index) {
		return measures.get(index);
	}

	/**
	 * @return the size of the list, i.e. the number of retrievals stored
	 */
	public int size() {
		return locations.size();
	}

	/**
	 * @return `true` if the list is empty
	 */
	public boolean isEmpty() {
		return locations.isEmpty();
	}

	/**
	 * Performs the identifier translation on each location/member and returns a map of the mappings that were performed.
	 * @param translator The translator that should be applied to this call
	 * @return the translation map
	 */
	public Map<ILocation, Set<IScopeLocation>> translateToLocalLocations(ILocationTranslator translator) {
		// In the case of identity do nothing and return null.
		if (translator != LocationTranslatorFactory.getIdentity()) {
			int numLocations = locations.size();
			Map<ILocation, Set<IScopeLocation>> scopeMappings = new HashMap<>(numLocations);

			int numRetrievals = locations.size();
			for (int i = 0; i < numRetrievals; i++) {
				IScopeLocation queryLoc = (IScopeLocation) locations.get(i);
				ILocation translatedLoc = translator.translatefromGlobal(queryLoc);

				// Create the mappings
				scopeMappings.computeIfAbsent(translatedLoc, l -> new HashSet<>()).add(queryLoc);

				// Replace the location in the list
				locations.set(i, translatedLoc);
			}
			return scopeMappings;
		} else {
			return null;
		}
	}


	/**
	 * Yields the collection of {@link IAggregatesRetrievalDescription} contained by this list.
	 *
	 * @param measuresProvider the measures provider to retrieve the {@link IMeasureMember}
	 * @return the retrievals collection
	 */
	public List<? extends IAggregatesRetrievalDescription> toRetrievals(IMeasuresProvider measuresProvider) {
		int size = size();
		if (size == 0) {
			return Collections.emptyList();
		}

		List<IAggregatesRetrievalDescription> retrievals = new ArrayList<>(size);

		List<ILocation> locations = this.locations;
		List<String[]> measures = this.measures;
		for (int i = 0; i < size; i++) {
			ILocation retrLocation = locations.get(i);
			String[] retrMeasuresNames = measures.get(i);

			retrievals.add(new AggregatesRetrievalDescription(
					retrLocation,
					toMeasureMembers(Arrays.asList(retrMeasuresNames), measuresProvider)));
		}

		return retrievals;
	}

	/**
	 * Converts a collection of measure names to the corresponding collection of measures.
	 *
	 * @param measureNames the names of the measures
	 * @param measuresProvider the provider of the measures
	 * @return the measures
	 */
	protected Collection<? extends IMeasureMember> toMeasureMembers(Collection<String> measureNames, IMeasuresProvider measuresProvider) {
		Set<IMeasureMember> measures = new HashSet<>();

		for (String measureName : measureNames) {
			IMeasureMember measure = measuresProvider.getMeasure(measureName);

			if (measure == null) {
				throw new QuartetRuntimeException("Unknown measure name: " + measureName);
			}

			measures.add(measure);
		}

		return measures;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Locations first
		int size = size();
		out.writeInt(size);
		List<ILocation> locations = this.locations;
		for (int i = 0; i < size; i++) {
			LocationUtil.writeExternal(locations.get(i), out);
		}

		// Measures
		List<String[]> measures = this.measures;
		for (int i = 0; i < size; i++) {
			SerializationUtil.writeExternalStringArray(out, measures.get(i));
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Locations
		int size = in.readInt();
		List<ILocation> locations = this.locations;
		for (int i = 0; i < size; i++) {
			locations.add(LocationUtil.readExternal(in));
		}

		// Measures
		List<String[]> measures = this.measures;
		for (int i = 0; i < size; i++) {
			measures.add(SerializationUtil.readExternalStringArray(in));
		}
	}

}
