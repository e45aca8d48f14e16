// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.dic.impl;

import com.selsaren.dic.IWritableDictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A dictionary of keys held in a list and indexed by a map. */
public class Dictionary<K> implements IWritableDictionary<K>, Serializable {

	private static final long serialVersionUID = 1L;

	protected final List<K> keys = new ArrayList<>();
	protected final Map<K, Integer> positions = new HashMap<>();

	@Override
	public synchronized int map(K key) {
		final Integer position = positions.get(key);
		if (position != null) {
			return position;
		}
		keys.add(key);
		positions.put(key, keys.size() - 1);
		return keys.size() - 1;
	}

	@Override
	public synchronized int getPosition(K key) {
		final Integer position = positions.get(key);
		return position == null ? -1 : position;
	}

	@Override
	public synchronized K read(int position) {
		return keys.get(position);
	}

	@Override
	public synchronized String toString() {
		return keys.toString();
	}
}
