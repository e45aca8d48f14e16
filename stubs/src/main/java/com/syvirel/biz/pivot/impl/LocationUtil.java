// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Operations on locations. */
public final class LocationUtil {

	private LocationUtil() {
	}

	/** @return true if a coordinate is selected by a scope's coordinate (a wildcard, a set of members or the same member) */
	public static boolean doesCoordinateBelongToScope(Object scopeCoordinate, Object coordinate) {
		if (scopeCoordinate == null) {
			return true;
		}
		if (scopeCoordinate instanceof Collection) {
			return ((Collection<?>) scopeCoordinate).contains(coordinate);
		}
		return scopeCoordinate.equals(coordinate);
	}

	/** @return true if the location has the depths of the scope and each of its coordinates belongs to the scope's */
	public static boolean belongsToScope(ILocation scope, ILocation location) {
		final Object[][] scopePaths = scope.arrayCopy();
		final Object[][] paths = location.arrayCopy();
		if (scopePaths.length != paths.length) {
			return false;
		}
		for (int h = 0; h < paths.length; h++) {
			if (scopePaths[h].length != paths[h].length) {
				return false;
			}
			for (int l = 0; l < paths[h].length; l++) {
				if (!doesCoordinateBelongToScope(scopePaths[h][l], paths[h][l])) {
					return false;
				}
			}
		}
		return true;
	}

	/** @return true if one coordinate of the location is a wildcard */
	public static boolean hasWildcard(ILocation location) {
		for (Object[] path : location.arrayCopy()) {
			for (Object coordinate : path) {
				if (coordinate == null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param matrix for each value, the hierarchy index and level index of its coordinate
	 * @return a copy of the location whose given coordinates are replaced by the values
	 */
	public static ILocation valuesToLocation(ILocation location, int[][] matrix, Object[] values) {
		final Object[][] paths = location.arrayCopy();
		for (int i = 0; i < matrix.length; i++) {
			final int h = matrix[i][0];
			final int l = matrix[i].length > 1 ? matrix[i][1] : 0;
			if (paths[h].length <= l) {
				paths[h] = Arrays.copyOf(paths[h], l + 1);
			}
			paths[h][l] = values[i];
		}
		return new Location(paths);
	}

	/**
	 * Expands the range locations into the point locations of the members of the hierarchies (the measure hierarchy, if first,
	 * is skipped: location index h is hierarchy h + 1).
	 */
	public static Collection<ILocation> expandAll(List<? extends IHierarchy> hierarchies, List<ILocation> locations) {
		return expand(hierarchies, locations);
	}

	/** Same as {@link #expandAll(List, List)}: a coordinate that matches no member drops its location. */
	public static Set<ILocation> expandAllToRange(List<IHierarchy> hierarchies, Collection<ILocation> locations) {
		return expand(hierarchies, locations);
	}

	protected static Set<ILocation> expand(List<? extends IHierarchy> hierarchies, Collection<ILocation> locations) {
		final int offset = !hierarchies.isEmpty() && HierarchiesUtil.isMeasureHierarchy(hierarchies.get(0)) ? 1 : 0;
		final Set<ILocation> result = new LinkedHashSet<>();
		for (ILocation location : locations) {
			if (!location.isRange()) {
				result.add(location);
				continue;
			}
			final Object[][] paths = location.arrayCopy();
			final List<List<Object[]>> expandedPaths = new ArrayList<>(paths.length);
			for (int h = 0; h < paths.length; h++) {
				final IHierarchy hierarchy = h + offset < hierarchies.size() ? hierarchies.get(h + offset) : null;
				expandedPaths.add(expandPath(hierarchy, paths[h]));
			}
			product(expandedPaths, 0, new Object[paths.length][], result);
		}
		return result;
	}

	/** @return the paths of the members that the path selects, or the path itself if the hierarchy cannot tell */
	protected static List<Object[]> expandPath(IHierarchy hierarchy, Object[] path) {
		boolean range = false;
		for (Object coordinate : path) {
			range |= coordinate == null || coordinate instanceof Collection;
		}
		if (!range || !(hierarchy instanceof IAxisHierarchy)) {
			return Collections.singletonList(path);
		}
		final IAxisHierarchy axis = (IAxisHierarchy) hierarchy;
		final List<Object[]> result = new ArrayList<>();
		for (IAxisMember root : axis.retrieveMembers(-1)) {
			descend(axis, root, path, 0, new Object[path.length], result);
		}
		return result;
	}

	protected static void descend(IAxisHierarchy axis, IAxisMember parent, Object[] path, int level, Object[] current, List<Object[]> result) {
		if (level == path.length) {
			result.add(current.clone());
			return;
		}
		for (Iterator<? extends IAxisMember> it = axis.getChildrenIterator(parent); it.hasNext();) {
			final IAxisMember child = it.next();
			if (doesCoordinateBelongToScope(path[level], child.getDiscriminator())) {
				current[level] = child.getDiscriminator();
				descend(axis, child, path, level + 1, current, result);
			}
		}
	}

	protected static void product(List<List<Object[]>> expandedPaths, int h, Object[][] current, Set<ILocation> result) {
		if (h == expandedPaths.size()) {
			final Object[][] paths = new Object[current.length][];
			for (int i = 0; i < current.length; i++) {
				paths[i] = current[i].clone();
			}
			result.add(new Location(paths));
			return;
		}
		for (Object[] path : expandedPaths.get(h)) {
			current[h] = path;
			product(expandedPaths, h + 1, current, result);
		}
	}

	public static void writeExternal(ILocation location, ObjectOutput out) throws IOException {
		final Object[][] paths = location.arrayCopy();
		out.writeInt(paths.length);
		for (Object[] path : paths) {
			out.writeInt(path.length);
			for (Object coordinate : path) {
				out.writeObject(coordinate);
			}
		}
	}

	public static ILocation readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		final Object[][] paths = new Object[in.readInt()][];
		for (int h = 0; h < paths.length; h++) {
			paths[h] = new Object[in.readInt()];
			for (int l = 0; l < paths[h].length; l++) {
				paths[h][l] = in.readObject();
			}
		}
		return new Location(paths);
	}
}
