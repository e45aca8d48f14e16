// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.util;

import java.util.Arrays;

public final class MessageUtil {

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	private MessageUtil() {
	}

	/** The message of {@code key} from {@code bundle}: the key followed by its arguments. */
	public static String formMessage(String bundle, String key, Object... args) {
		return args == null || args.length == 0 ? key : key + " " + Arrays.deepToString(args);
	}

	/** A byte count in the largest binary unit that keeps it at least 1, e.g. {@code 1.5 MB}. */
	public static String printDataSize(long bytes) {
		double size = bytes;
		int unit = 0;
		while (Math.abs(size) >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			++unit;
		}
		return unit == 0 ? bytes + " B" : String.format("%.1f %s", size, SIZE_UNITS[unit]);
	}

	/** A duration given in nanoseconds, in milliseconds. */
	public static String printTime(long nanos) {
		return String.format("%.3f ms", nanos / 1e6);
	}
}
