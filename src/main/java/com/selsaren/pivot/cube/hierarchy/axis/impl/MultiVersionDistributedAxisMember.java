package com.selsaren.pivot.cube.hierarchy.axis.impl;

import cern.colt.Arrays;

import com.selsaren.bitmap.impl.Bitmap;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionDistributedAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.MultiVersionAxisMember;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.ordering.IComparator;

/**
 * Distributed implementation of the {@link IMultiVersionDistributedAxisMember}, see
 * {@link IMultiVersionDistributedAxisMember}.
 * <p>
 * It is similar to the one deployed locally, but it allows to see remote subcube's contribution.
 */
public class MultiVersionDistributedAxisMember extends MultiVersionAxisMember implements IMultiVersionDistributedAxisMember {

	/**
	 * The bitmap of the member, which references the positions where this member is present. It is null until a
	 * first position is added.
	 */
	public long[] bitmap;

	/**
	 * Constructor of {@link MultiVersionDistributedAxisMember}.
	 *
	 * @param deepestLevelOrdinal The deepest level ordinal
	 */
	public MultiVersionDistributedAxisMember(
			final Object discriminator,
			final String name,
			final long epoch,
			final ILevelInfo levelInfo,
			final MultiVersionAxisMember parent,
			final IComparator<Object> comparator,
			final int deepestLevelOrdinal) {
		super(discriminator, name, epoch, levelInfo, parent, comparator, deepestLevelOrdinal);
	}

	@Override
	public boolean presentInBitmap(final int position) {
		return null != bitmap && Bitmap.get(bitmap, position);
	}

	@Override
	public void removeFromBitmap(final int position) {
		if (null != bitmap) {
			if (!Bitmap.get(bitmap, position)) {
				throw new QuartetRuntimeException(
						"activepivot-distribution",
						"EXC_INVALID_POSITION",
						new Object[] {
								Arrays.toString(getUnderlying().getObjectPath()),
								Integer.toString(position),
								Bitmap.toString(bitmap) });
			}
			bitmap = Bitmap.clear(bitmap, position);
		}
	}

	@Override
	public void addInBitmap(final int position) {
		if (null == bitmap) {
			bitmap = Bitmap.set(new long[1], position);
		} else {
			bitmap = Bitmap.set(bitmap, position);
		}
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(super.toString());
		builder.setLength(builder.length() - 1);
		builder.append(", bitmap=");
		builder.append(Bitmap.toString(bitmap));
		builder.append(']');
		return builder.toString();
	}

}
