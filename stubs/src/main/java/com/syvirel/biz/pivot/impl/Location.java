// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/** A location held as one path of discriminators per hierarchy (a location is its own scope). */
public class Location implements IScopeLocation, Serializable {

	private static final long serialVersionUID = 1L;

	protected final Object[][] paths;

	public Location(Object[][] paths) {
		this.paths = paths;
	}

	@Override
	public Object[][] arrayCopy() {
		final Object[][] copy = new Object[paths.length][];
		for (int h = 0; h < paths.length; h++) {
			copy[h] = paths[h].clone();
		}
		return copy;
	}

	@Override
	public Object getCoordinate(int hierarchyIndex, int levelIndex) {
		return paths[hierarchyIndex][levelIndex];
	}

	@Override
	public int getLevelDepth(int hierarchyIndex) {
		return paths[hierarchyIndex].length;
	}

	@Override
	public boolean isRange() {
		for (Object[] path : paths) {
			for (Object coordinate : path) {
				if (coordinate == null || coordinate instanceof Collection) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Location && Arrays.deepEquals(paths, ((Location) obj).paths);
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(paths);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (Object[] path : paths) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			for (int l = 0; l < path.length; l++) {
				sb.append(l == 0 ? "" : "\\").append(path[l] == null ? "*" : path[l]);
			}
		}
		return sb.toString();
	}
}
