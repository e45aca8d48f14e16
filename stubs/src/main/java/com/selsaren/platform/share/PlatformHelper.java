// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.platform.share;

import java.util.regex.Pattern;

public final class PlatformHelper {

	private PlatformHelper() {
	}

	/**
	 * Parses ranges, e.g. "7000:7010,8000" with separators "," and ":" gives {{7000, 7010}, {8000, 8000}}.
	 * @return the lower and upper bounds (inclusive) of each range
	 */
	public static int[][] parseRangeDefinition(String def, String rangeSep, String boundSep) {
		final String[] ranges = def.trim().split(Pattern.quote(rangeSep));
		final int[][] result = new int[ranges.length][];
		for (int i = 0; i < ranges.length; ++i) {
			final String[] bounds = ranges[i].split(Pattern.quote(boundSep));
			if (bounds.length < 1 || bounds.length > 2) {
				throw new IllegalArgumentException("Bad range '" + ranges[i] + "' in " + def);
			}
			final int lower = Integer.parseInt(bounds[0].trim());
			final int upper = bounds.length == 1 ? lower : Integer.parseInt(bounds[1].trim());
			if (lower > upper) {
				throw new IllegalArgumentException("Empty range '" + ranges[i] + "' in " + def);
			}
			result[i] = new int[] { lower, upper };
		}
		return result;
	}
}
