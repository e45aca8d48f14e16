package com.selsaren.distribution.impl;

import com.selsaren.distribution.ILocalityIdentifier;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of a locality identifier who identifies as acceptable targets
 * all nodes deployed by a given messenger.
 * 
 */
class EmptyLocalityIdentifier implements ILocalityIdentifier {

	/** List of remote addresses used to deploy the pivot to update */
	protected final Set<String> knownAddresses;

	/**
	 * Constructor.
	 * 
	 * @param knownAddresses
	 *            List of remote addresses used to deploy the pivot
	 */
	public EmptyLocalityIdentifier(Set<String> knownAddresses) {
		this.knownAddresses = Collections.unmodifiableSet(new HashSet<>(knownAddresses));
	}

	@Override
	public boolean canBeLocalized(String address, ILocation location, String physicalMeasure) {
		return MeasuresUtil.isNativeMeasure(physicalMeasure);
	}

	@Override
	public boolean belongsToSingleCube(String measure) {
		return false;
	}

	@Override
	public Collection<String> getLocality(Collection<? extends ILocation> locations, Collection<String> measures) {
		if (measures != null) {
			for (String measureName : measures) {
				if (MeasuresUtil.isNativeMeasure(measureName)) {
					return knownAddresses;
				}
			}
		}
		return Collections.emptyList();
	}

	@Override
	public Collection<String> getLocality(ILocation location, Collection<? extends IMeasureMember> measures) {

		if (measures != null) {
			Collection<String> measureNames = new ArrayList<>();
			for (IMeasureMember measure : measures) {
				measureNames.add(measure.getName());
			}

			return getLocality(Collections.singletonList(location), measureNames);
		}

		return Collections.emptyList();
	}

}
