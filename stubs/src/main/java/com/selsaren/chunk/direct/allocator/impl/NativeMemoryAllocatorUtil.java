// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.chunk.direct.allocator.impl;

import java.util.Locale;

public final class NativeMemoryAllocatorUtil {

	private NativeMemoryAllocatorUtil() {
	}

	/** Parses a memory size such as {@code 10}, {@code 64k}, {@code 10m} or {@code 1g} (case-insensitive) into bytes. */
	public static long parseMemorySetting(String setting) {
		final String s = setting.trim().toLowerCase(Locale.ROOT);
		final int shift = s.isEmpty() ? 0 : 10 * ("kmgt".indexOf(s.charAt(s.length() - 1)) + 1);
		final long value = Long.parseLong(shift == 0 ? s : s.substring(0, s.length() - 1).trim());
		if (value < 0 || value > (Long.MAX_VALUE >> shift)) {
			throw new NumberFormatException("Invalid memory setting: " + setting);
		}
		return value << shift;
	}
}
