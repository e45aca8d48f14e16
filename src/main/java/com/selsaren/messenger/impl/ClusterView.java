/*
 * Holds one view of a cluster: its id, a view number and the member addresses, indexed by each
 * address's getAddress() string. The constructor fills that index once, and every accessor reads
 * from it.
 */
package com.selsaren.messenger.impl;

import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.IClusterView;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClusterView implements IClusterView {
	/** The cluster id and view id */
	protected String clusterId;

	protected long viewId;

	/**
	 * The cluster members
	 */
	protected Map<String,IAddress> clusterMembers;

	/**
	 * Default constructor
	 */
	public ClusterView() {}

	/**
	 * Constructor
	 * @param clusterId cluster id
	 * @param viewId view id
	 * @param addressMembers cluster members
	 */
	public ClusterView(String clusterId, long viewId, Set<IAddress> addressMembers) {
		super();
		this.viewId = viewId;
		this.clusterId = clusterId;
		this.clusterMembers = new HashMap<>();
		for(IAddress member: addressMembers) {
			// Members reporting the same getAddress() string overwrite each other, so the last one
			// iterated is kept.
			this.clusterMembers.put(member.getAddress(), member);
		}
	}

	@Override
	public IAddress getAddressFromName(String name) {
		// Returns null when no member was indexed under that name.
		return clusterMembers.get(name);
	}

	@Override
	public long getViewId() {
		return viewId;
	}

	@Override
	public Set<String> getClusterMembers() {
		// The key set is a view backed by the map, not a copy.
		return clusterMembers.keySet();
	}

	@Override
	public Set<IAddress> getClusterMemberAddresses() {
		// Copies the values so later changes to the map do not show in the returned set.
		return Collections.unmodifiableSet(new HashSet<>(clusterMembers.values()));
	}

	@Override
	public String getClusterId() {
		return clusterId;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName());
		builder.append(" [clusterId=");
		builder.append(clusterId);
		builder.append(", viewId=");
		builder.append(viewId);
		builder.append(", clusterMembers=");
		builder.append(clusterMembers);
		builder.append("]");
		return builder.toString();
	}
}
