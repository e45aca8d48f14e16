package com.selsaren.distribution.impl;

import com.selsaren.distribution.ILocalityIdentifier;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An implementation of {@link ILocalityIdentifier} that combines the information from different localities
 * to provide the contributors address for a given location.
 * To do so, the wrapped locality identifiers must provide the contributors addresses for the intersection between
 * their domains. The location is assumed to be included in the domain of one of the wrapped locality identifiers,
 * otherwise the result might not be the set of all contributing addresses.
 *
 */
public class ClusterLocalityIdentifier implements ILocalityIdentifier {

	/** Locality Identifier by application name */
	protected final Map<String, ILocalityIdentifier> localityIdentifiers = new HashMap<>();

	/** Locality Identifier by remote address */
	protected final Map<String, ILocalityIdentifier> addressToIdentifier = new HashMap<>();

	/** {@link ILocalityIdentifier} by measure name */
	protected final Map<String, ILocalityIdentifier> measuresToIdentifier;

	/** Single cube measure names */
	protected final Set<String> singleCubeMeasures;

	/**
	 * Constructor.
	 *
	 * @param factory {@link ClusterLocalityIdentifierFactory} used to initialize this instance
	 * @param viewId view ID
	 * @param allRemoteAddresses all known contributors addresses
	 */
	public ClusterLocalityIdentifier(ClusterLocalityIdentifierFactory factory, long viewId, Set<String> allRemoteAddresses) {

		// Identifier for each application
		for (ClusterLocalityIdentifierFactory.DistributedApplication sc : factory.applicationsByName.values()) {
			Set<String> scHosts = new HashSet<String>(allRemoteAddresses);
			scHosts.retainAll(sc.addresses);
			ILocalityIdentifier localityIdentifier = sc.localityIdentifierFactory.createIdentifier(viewId, scHosts);
			localityIdentifiers.put(sc.name, localityIdentifier);
			for (String address : sc.addresses) {
				addressToIdentifier.put(address, localityIdentifier);
			}
		}

		// Measures to identifier
		measuresToIdentifier = new HashMap<>();
		singleCubeMeasures = new HashSet<>();
		for (Map.Entry<IMeasureMember, ClusterLocalityIdentifierFactory.DistributedApplication> entry : factory.measuresToApplication.entrySet()) {
			String measureName = entry.getKey().getName();
			ILocalityIdentifier localityIdentifier = localityIdentifiers.get(entry.getValue().name);
			if (localityIdentifier.belongsToSingleCube(measureName)) {
				singleCubeMeasures.add(measureName);
			}
			measuresToIdentifier.put(measureName, localityIdentifier);
		}
	}

	/**
	 * Get the locality identifier associated to a remote address
	 * @param remoteAddress address to search
	 * @return the locality identifier associated to the remote address
	 * @throws QuartetRuntimeException is the remote address is unknown
	 */
	protected ILocalityIdentifier getLocalityIdentifier(String remoteAddress) {
		ILocalityIdentifier localityIdentifier = addressToIdentifier.get(remoteAddress);
		if (localityIdentifier == null) {
			throw new QuartetRuntimeException("Unknown address " + remoteAddress);
		}
		return localityIdentifier;
	}

	@Override
	public boolean canBeLocalized(String remoteAddress, ILocation location, String measure) {
		return getLocalityIdentifier(remoteAddress).canBeLocalized(remoteAddress, location, measure);
	}

	@Override
	public boolean belongsToSingleCube(String measure) {
		return singleCubeMeasures.contains(measure);
	}

	@Override
	public Collection<String> getLocality(Collection<? extends ILocation> locations, Collection<String> measures) {
		Map<ILocalityIdentifier, Set<String>> measuresByIdentifier = new HashMap<>();

		for (String measureName : measures) {
			// Native measures are asked to every locality identifier
			if (isNativeMeasure(measureName)) {
				localityIdentifiers.values().forEach(
						tli -> measuresByIdentifier.compute(tli, (k, v) -> QfsCollections.addToSet(v, measureName)));
				continue;
			}
			ILocalityIdentifier localityIdentifier = measuresToIdentifier.get(measureName);
			if (localityIdentifier == null) {
				throw new QuartetRuntimeException("Unknown measure name: " + measureName);
			}
			measuresByIdentifier.compute(localityIdentifier, (k, v) -> QfsCollections.addToSet(v, measureName));
		}

		Set<String> addresses = new HashSet<>();
		measuresByIdentifier.forEach((locId, m) -> {
			Collection<String> locAddresses = locId.getLocality(locations, m);
			if (locAddresses != null) {
				addresses.addAll(locAddresses);
			}
		});
		return addresses;
	}
	
	@Override
	public Collection<String> getLocality(
			final ILocation location,
			final Collection<? extends IMeasureMember> measures) {
		return this.getLocality(
				// Single location
				Collections.singleton(location),
				measures.stream().map(m -> m.getName()).collect(Collectors.toList()));
	}

	public static final boolean isNativeMeasure(String measureName) {
		return measureName.startsWith("contributors.COUNT") || measureName.startsWith("update.TIMESTAMP");
	}
}
