// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.bitmap.impl;

import java.util.Arrays;

/** Operations on bitmaps held in long arrays, bit {@code i} in word {@code i / 64}. */
public final class Bitmap {

	private Bitmap() {
	}

	public static boolean get(long[] bitmap, int position) {
		final int word = position >>> 6;
		return word < bitmap.length && (bitmap[word] & (1L << position)) != 0;
	}

	/** @return the bitmap with the bit set, grown if needed */
	public static long[] set(long[] bitmap, int position) {
		final int word = position >>> 6;
		final long[] result = word < bitmap.length ? bitmap : Arrays.copyOf(bitmap, word + 1);
		result[word] |= 1L << position;
		return result;
	}

	/** @return the bitmap with the bit cleared */
	public static long[] clear(long[] bitmap, int position) {
		final int word = position >>> 6;
		if (word < bitmap.length) {
			bitmap[word] &= ~(1L << position);
		}
		return bitmap;
	}

	/** @return the positions of the set bits, e.g. {@code {0, 3}} */
	public static String toString(long[] bitmap) {
		if (bitmap == null) {
			return "null";
		}
		final StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < bitmap.length * 64; ++i) {
			if (get(bitmap, i)) {
				sb.append(sb.length() > 1 ? ", " : "").append(i);
			}
		}
		return sb.append('}').toString();
	}
}
