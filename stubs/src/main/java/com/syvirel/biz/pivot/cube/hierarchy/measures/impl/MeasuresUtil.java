// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.List;
import java.util.Set;

public final class MeasuresUtil {

	/** The measures every cube computes by itself. */
	private static final Set<String> NATIVE_MEASURES = Set.of("contributors.COUNT", "update.TIMESTAMP");

	private MeasuresUtil() {
	}

	/** @return the name of a measure as seen across applications: its name suffixed with the application id */
	public static String getGlobalMeasureName(String name, String applicationId) {
		return name + "." + applicationId;
	}

	/** @return the measure hierarchy among the given hierarchies, with all its measures, or null */
	public static IMeasureHierarchy getUnfilteredMeasureHierarchy(List<? extends IHierarchy> hierarchies) {
		for (IHierarchy h : hierarchies) {
			if (h instanceof IMeasureHierarchy) {
				return (IMeasureHierarchy) h;
			}
		}
		return null;
	}

	public static boolean isNativeMeasure(IMeasureMember measure) {
		return NATIVE_MEASURES.contains(measure.getName());
	}
}
