package com.syvirel.biz.pivot.cube.hierarchy.axis;

import java.io.IOException;
import java.io.ObjectInput;

public interface IAxisHierarchyExchanger extends IAxisHierarchy {

	/** Add a recursive member from the {@link ObjectInput input stream}. */
	public void addMembersFromInputStream(ObjectInput input) throws IOException, ClassNotFoundException;
	
}
