// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

public final class MeasuresUtil {

	/** The measures every cube computes by itself. */
	private static final Set<String> NATIVE_MEASURES = Set.of("contributors.COUNT", "update.TIMESTAMP");

	private MeasuresUtil() {
	}

	/** @return the name of a measure as seen across applications: its name suffixed with the application id */
	public static String getGlobalMeasureName(String name, String applicationId) {
		return name + "." + applicationId;
	}

	/**
	 * @return the names of the measures as the cube of the application knows them: without the application suffix that
	 *         {@link #getGlobalMeasureName} adds, to all the measures if application measure names are used, else to the
	 *         native measures only
	 */
	public static Collection<String> cleanseMeasureNames(List<String> names, boolean useApplicationMeasureNames, String applicationId) {
		final String suffix = "." + applicationId;
		final List<String> cleansed = new ArrayList<>(names.size());
		for (String name : names) {
			final String local = name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : null;
			cleansed.add(local != null && (useApplicationMeasureNames || isNativeMeasure(local)) ? local : name);
		}
		return cleansed;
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

	/** @return the measures of the measure hierarchy among the given hierarchies, by name */
	public static Map<String, IMeasureMember> getMeasureMembers(List<? extends IHierarchy> hierarchies) {
		final IMeasureHierarchy measureHierarchy = getUnfilteredMeasureHierarchy(hierarchies);
		return measureHierarchy == null ? new LinkedHashMap<>() : indexMeasuresByName(measureHierarchy.retrieveMembers());
	}

	public static Map<String, IMeasureMember> indexMeasuresByName(List<? extends IMeasureMember> measures) {
		final Map<String, IMeasureMember> byName = new LinkedHashMap<>();
		for (IMeasureMember m : measures) {
			byName.put(m.getName(), m);
		}
		return byName;
	}

	public static boolean isNativeMeasure(IMeasureMember measure) {
		return isNativeMeasure(measure.getName());
	}

	public static boolean isNativeMeasure(String measureName) {
		return NATIVE_MEASURES.contains(measureName);
	}

	/**
	 * Adds the measures to the provider and creates the post-processors of the post-processed ones. A measure whose
	 * post-processor cannot be created is left out when {@code canIgnore} says so, else the failure is thrown.
	 *
	 * @return the measures left out
	 */
	public static Set<? extends IMeasureMember> initMeasures(List<? extends IMeasureMember> measures, IActivePivot pivot,
			SimpleMeasuresProvider provider, BiFunction<? super IMeasureMember, ? super Exception, Boolean> canIgnore) {
		for (IMeasureMember measure : measures) {
			provider.addMeasure(measure);
		}
		final PostProcessorCreationContext context = new PostProcessorCreationContext(pivot, provider);
		final Set<IMeasureMember> uninitialized = new HashSet<>();
		for (IMeasureMember measure : measures) {
			if (measure instanceof PostProcessedMeasure) {
				final PostProcessedMeasure<?> ppMeasure = (PostProcessedMeasure<?>) measure;
				try {
					provider.addPostProcessor(ppMeasure, ppMeasure.createPostProcessor(context));
				} catch (Exception e) {
					if (!Boolean.TRUE.equals(canIgnore.apply(measure, e))) {
						throw new QuartetRuntimeException("Cannot initialize the post-processor of measure " + measure.getName(), e);
					}
					provider.removeMeasure(measure);
					uninitialized.add(measure);
				}
			}
		}
		return uninitialized;
	}
}
