/*
 * Rebuilds an axis hierarchy's member tree from a serialized object stream. The root built by
 * createRootMember reads a run of flagged child discriminators. It creates each child through
 * createMember, which wraps the base member in an AxisMemberExchanger, and hands the stream to
 * that child so it can read its own subtree. Reading the stream requires the root to be an
 * ExchangerRootAxisMember, which getRoot assumes.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchyExchanger;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMemberExchanger;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.List;

public class AxisHierarchyExchanger extends AxisHierarchy implements IAxisHierarchyExchanger {

	/** Serial Version UID*/
	private static final long serialVersionUID = 1L;
	
	public AxisHierarchyExchanger(
			IHierarchyInfo hierarchyInfo,
			List<ILevelInfo> levels) {
		super(hierarchyInfo, levels);
	}
	
	@Override
	public void addMembersFromInputStream(ObjectInput input) throws IOException, ClassNotFoundException {
		// Reading starts at the root, which consumes its children and passes the stream down to
		// each one in turn.
		getRoot().recursiveAddChild(input);
	}
	
	/**
	 * The cast holds only while rootMember is the ExchangerRootAxisMember that createRootMember
	 * below produces.
	 */
	protected ExchangerRootAxisMember getRoot() {
		return (ExchangerRootAxisMember) rootMember;
	}
	
	protected AxisHierarchy.RootAxisMember createRootMember(List<? extends ILevelInfo> levels) {
		return new ExchangerRootAxisMember();
	}
	
	@Override
	public IAxisMemberExchanger createMember(Object discriminator, String name, ITransactionalAxisMember parent) {
		ITransactionalAxisMember axisMember = super.createMember(discriminator, name, parent);
		// The member from the superclass is wrapped so that every member of this hierarchy can
		// read its own children from a stream.
		return new AxisMemberExchanger(axisMember, this);
	}
	
	/** Implementation of a {@link RootAxisMember} implementing the exchanger interface. */
	protected class ExchangerRootAxisMember extends AxisHierarchy.RootAxisMember implements IAxisMemberExchanger {

		private static final long serialVersionUID = -6242499668532138989L;

		protected ExchangerRootAxisMember() {
			super(AxisHierarchyExchanger.this);
		}

		@Override
		public long recursiveAddChild(ObjectInput input) throws IOException, ClassNotFoundException {
			// Each child is preceded by a true flag, the list ends with false
			while (input.readBoolean()) {
				Object childDiscriminator =  SerializationUtil.readDiscriminator(input); 
				// Top-level members get a null parent, and the discriminator's string form serves
				// as their name.
				IAxisMemberExchanger selectedChild = AxisHierarchyExchanger.this.createMember(
						childDiscriminator,
						childDiscriminator.toString(),
						null
						);

				// Map.put returns the earlier entry, so a non-null value means the stream repeated
				// a discriminator under the root. The new child has already replaced the old one
				// when the exception is raised.
				IAxisMember previous = (IAxisMember) childMembers.put(selectedChild.getDiscriminator(),selectedChild);
				if (previous != null) {
					throw new QuartetRuntimeException("activepivot-distribution", "EXC_INVALID_INPUT_STREAM", new Object[]{AxisHierarchyExchanger.this.getName(), previous.getName()});
				}

				// Each child reads its whole subtree before the next flag is read, so the stream
				// must be laid out depth first.
				selectedChild.recursiveAddChild(input);
			}
			// No contributor count for the root
			return 0;
		}
	}
}
