package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMemberExchanger;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.io.ObjectInput;

public class AxisMemberExchanger extends TransactionalAxisMember implements IAxisMemberExchanger {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;
	/** Hierarchy of the member. */
	protected AxisHierarchyExchanger axisHierarchyExchanger;
	
	/**
	 * Canonical Constructor.
	 * @param discriminator discriminator of the member.
	 * @param name name of the member
	 * @param levelInfo level information of the member.
	 * @param parent parent axis member of this.
	 * @param axisHierarchyExchanger current hierarchy of this.
	 * @param deepestLvl deepest level of this
	 */
	public AxisMemberExchanger(Object discriminator, String name, ILevelInfo levelInfo, ITransactionalAxisMember parent, AxisHierarchyExchanger axisHierarchyExchanger, int deepestLvl) {
		super(discriminator, name, levelInfo, parent, deepestLvl);
		this.axisHierarchyExchanger = axisHierarchyExchanger;
	}
	
	public AxisMemberExchanger(ITransactionalAxisMember axisMember, AxisHierarchyExchanger axisHierarchyExchanger) {
		this(axisMember.getDiscriminator(), axisMember.getName(), axisMember.getLevelInfo(), (ITransactionalAxisMember) axisMember.getParent(), axisHierarchyExchanger, axisMember.getDeepestLevel());
	}

	@Override
	public long recursiveAddChild(ObjectInput input) throws IOException, ClassNotFoundException {
		long totalAdded = 0;
		while (input.readBoolean()) {
			Object childDiscriminator =  SerializationUtil.readDiscriminator(input); 
			IAxisMemberExchanger selectedChild = axisHierarchyExchanger.createMember(
					childDiscriminator,
					childDiscriminator.toString(),
					this);

			IAxisMember previous = (IAxisMember) childMembers.put(selectedChild.getDiscriminator(),selectedChild);
			if (previous != null) {
				throw new QuartetRuntimeException("activepivot-distribution", "EXC_INVALID_INPUT_STREAM", new Object[]{axisHierarchyExchanger.getName(), previous.getName()});
			}

			totalAdded += selectedChild.recursiveAddChild(input);
		}
		// Contributor count is set to 1 if this member has no children
		if (totalAdded == 0) {
			totalAdded++;
		}
		// Update the member
		this.contributorCount = totalAdded;
		return totalAdded;
	}
}
