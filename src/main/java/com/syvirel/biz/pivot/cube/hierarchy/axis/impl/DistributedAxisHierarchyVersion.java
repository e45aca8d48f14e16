package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IDistributedAxisHierarchyVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Immutable version of a distributed axis hierarchy.
 */
public class DistributedAxisHierarchyVersion extends AxisHierarchyVersion implements IDistributedAxisHierarchyVersion {

	/** Serial ID */
	private static final long serialVersionUID = 910586348825944080L;

	/** All contributors which impacts this hierarchy */
	protected final Collection<String> contributors;
	
	/** Internal constructor. */
	public DistributedAxisHierarchyVersion(DistributedAxisHierarchyBase base, IEpoch epoch) {
		super(base, epoch);
		// Copied at construction so later changes to the base contributors do not alter this
		// immutable version.
		contributors = new ArrayList<>(base.getContributors());// copy of the contributors at creation time
	}
	
	// Getter
	
	@Override
	public Collection<String> getContributors() {
		return contributors;
	}
	
	@Override
	public DistributedAxisHierarchyBase getBase() {
		return (DistributedAxisHierarchyBase) base;
	}
	
	@Override
	public boolean hasFakeMember() {
		// A fake member stands in exactly when the underlying version has no members. This calls
		// super.isEmpty() because isEmpty() below always answers false.
		return super.isEmpty();
	}
	
	@Override
	public boolean isEmpty() {
		// Never empty: when the real members are absent, the fake member is exposed in their
		// place.
		return false;
	}
	
	// Axis interrogations
	
	public List<? extends IAxisMember> retrieveMembers(int depth) {
		// A negative depth skips the fake-member branch and is passed to the base as it is.
		if(hasFakeMember() && depth >= 0) {
			if(depth == 0) {
				return Collections.singletonList(getBase().fakeMember);
			} else {
				// Fake member is at depth 0
				// visible children of the fake member are empty
				return Collections.emptyList();
			}
		}
		return base.retrieveMembers(epochPredicate, depth);
	}
	
	public List<? extends IAxisMember> retrieveMembers(String[] stringPath) {
		if(hasFakeMember()) {
			IAxisMember fakeMember = getBase().fakeMember;
			if(stringPath.length == 1 ) {
				// A null element matches the fake member like a wildcard, as does its exact
				// discriminator.
				if(stringPath[0] == null || stringPath[0].equals(fakeMember.getDiscriminator())) {
					return Collections.singletonList(fakeMember);
				} else {
					return Collections.emptyList();
				}
			} else {
				// path must be of length 1
				// no children of the fake member
				return Collections.emptyList();
			}
		}
		return base.retrieveMembers(epochPredicate, stringPath);
	}
	
	public List<? extends IAxisMember> retrieveMembers(Object[] objectPath) {
		if(hasFakeMember()) {
			IAxisMember fakeMember = getBase().fakeMember;
			if(objectPath.length == 1 ) {
				if(objectPath[0] == null) {
					return Collections.singletonList(fakeMember);
				} else if(objectPath[0] instanceof Collection) {
					// find fake member in this collection
					@SuppressWarnings("unchecked")
					Collection<Object> childDiscrims = (Collection<Object>) objectPath[0];
					for (Object object : childDiscrims) {
						if(object.equals(fakeMember.getDiscriminator())) {
							return Collections.singletonList(fakeMember);
						}
					}
				}else if(objectPath[0].equals(fakeMember.getDiscriminator())) {
					return Collections.singletonList(fakeMember);
				} 
			} else {
				// path must be of length 1
				// no children of the fake member
				return Collections.emptyList();
			}
			return null;
		}
		return base.retrieveMembers(epochPredicate, objectPath);
	}
		
	public IAxisMember getChild(IAxisMember parent, Object discriminator) {
		if(hasFakeMember()) {
			IAxisMember fakeMember = getBase().fakeMember;
			// only the root has children in this hierarchy
			if(parent.getDepth() == -1) {
				// discriminator can be null
				if(discriminator == null) {
					return fakeMember;
				}
				if(discriminator.equals(fakeMember.getDiscriminator())) {
					return fakeMember;
				}
			}
			// not the parent of anything
			return null;
		}
		return base.getChild(epochPredicate, parent, discriminator);
	}

	public IAxisMember retrieveChild(IAxisMember parent, String name) {
		if(hasFakeMember()) {
			IAxisMember fakeMember = getBase().fakeMember;
			// only the root has children in this hierarchy
			// this is the only member tree in the distributed hierarchy
			if(parent.getDepth() == -1) {
				if(name.equals(fakeMember.getDiscriminator())) {
					return fakeMember;
				}
			}
			// not the parent of anything
			return null;
		}
		return base.retrieveChild(epochPredicate, parent, name);
	}

	public List<? extends IAxisMember> getChildren(IAxisMember parent) {
		if(hasFakeMember()) {
			if(parent.getDepth() == -1) {
				return Collections.singletonList(getBase().fakeMember);
			} else {
				// only the root has children
				// this is the only member tree in the distributed hierarchy
				return Collections.emptyList();
			}
		}
		return base.getChildren(epochPredicate, parent);
	}
	
	public int estimateChildren(IAxisMember parent) {
		if(hasFakeMember()) {
			if(parent.getDepth() == -1) {
				// Exact rather than estimated: the root has the single fake member as its child.
				return 1;
			} else {
				// only the root has children
				// this is the only member tree in the distributed hierarchy
				return 0;
			}
		}
		return base.estimateChildren(epochPredicate, parent);
	}
}
