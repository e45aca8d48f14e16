package com.syvirel.biz.pivot.cube.hierarchy.axis;

/**
 * Interface for multiversion distributed members. Respectively Provider and Transactional version of this should also implement this interface.
 */
public interface IMultiVersionDistributedAxisMember extends IMultiVersionAxisMember {

	/** True if the input contributor position is present in the bitmap. */
	public boolean presentInBitmap(int pos);
	
	/** Remove from the bitmap the input pos. */
	public void removeFromBitmap(int pos);

	/** Add in the bitmap the input pos. */
	public void addInBitmap(int pos);
	
}
