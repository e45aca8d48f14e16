package com.selsaren.messenger.impl;

import com.selsaren.messenger.IAddress;

import java.util.HashSet;
import java.util.Set;

import org.jgroups.Address;
import org.jgroups.View;

/**
 * The view of a JGroups cluster as one node sees it: its members are the nodes of the other type (the data nodes for a
 * query node, the query nodes for a data node), the only ones it exchanges messages with.
 */
public class JGroupsClusterView extends ClusterView {

	/**
	 * Constructor.
	 *
	 * @param clusterId The id of the cluster
	 * @param view The JGroups view
	 * @param localType The type of the node that sees the view
	 */
	public JGroupsClusterView(String clusterId, View view, IAddress.NodeType localType) {
		super(clusterId, view.getViewId().getId(), remoteMembers(view, localType));
	}

	/**
	 * @param view The JGroups view
	 * @param localType The type of the node that sees the view
	 * @return The members of the view whose type differs from the local type
	 */
	protected static Set<IAddress> remoteMembers(View view, IAddress.NodeType localType) {
		final Set<IAddress> members = new HashSet<>();
		for (Address member : view.getMembers()) {
			if (member instanceof IAddress && ((IAddress) member).getNodeType() != localType) {
				members.add((IAddress) member);
			}
		}
		return members;
	}

}
