package com.syvirel.biz.pivot.cube.hierarchy.axis;

import java.io.IOException;
import java.io.ObjectInput;

public interface IAxisMemberExchanger extends ITransactionalAxisMember {

	/** Add members recursively from the {@link ObjectInput input stream}. */
	public long recursiveAddChild(ObjectInput input) throws IOException, ClassNotFoundException ;
	
}
