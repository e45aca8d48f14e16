package com.selsaren.messenger;

import java.util.Collections;
import java.util.Set;

/**
 * View of the members of the cluster
 * Each view is numbered. The number -1 belongs to the initial view.
 *
 */
public interface IClusterView {

	/** The id of the initial view before any cluster member joins */
	public static final long INITIAL_VIEW_ID = -1;

	/** A dummy value that represents the initial view before any cluster member joins */
	public static final IClusterView INITIAL_VIEW = new IClusterView() {

		protected static final String NAME = "InitialView";

		@Override
		public long getViewId() {
			return INITIAL_VIEW_ID;
		}

		@Override
		public Set<String> getClusterMembers() {
			return Collections.emptySet();
		}

		@Override
		public Set<IAddress> getClusterMemberAddresses() {
			return Collections.emptySet();
		}

		@Override
		public String getClusterId() {
			return null;
		}

		@Override
		public IAddress getAddressFromName(String name) {
			return null;
		}

		@Override
		public String toString() {
			return NAME;
		}
	};

	/**
	 * @return the incremental id of the view. The increments will not necessarily be 1.
	 */
	long getViewId();

	/**
	 * @return the names of the members present in this view.
	 */
	Set<String> getClusterMembers();

	/**
	 * @return the addresses of the members present in this view.
	 */
	Set<IAddress> getClusterMemberAddresses();

	/**
	 * Obtains an address from the provided name.
	 *
	 * @param name of the instance (ex: data-2)
	 * @return the address of the instance (ex: ip:port)
	 */
	IAddress getAddressFromName(String name);

	/**
	 * @return the cluster id to ensure that only one cluster is running for a group
	 */
	String getClusterId();
}
