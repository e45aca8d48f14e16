package com.selsaren.messenger.impl;

import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.IClusterView;

import java.util.Collections;
import java.util.Set;

/** A null object implementation for a cluster view.
 * 
 */
public class EmptyClusterView implements IClusterView {

	/** The Singleton instance */
	public static final EmptyClusterView INSTANCE = new EmptyClusterView();

	/** Constructor is private, use getInstance() instead
	 */
	private EmptyClusterView() {}

	/** Getter for the Singleton instance */
	public static final EmptyClusterView getInstance() {
		return INSTANCE;
	}

	@Override
	public long getViewId() {
		// The interface's starting view id, so the empty view always looks like no membership
		// change has happened yet.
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
		// Always null, and the same goes for any name lookup. Callers must handle null.
		return null;
	}

	@Override
	public IAddress getAddressFromName(String name) {
		return null;
	}
}
