// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.dic;

/** Gives each distinct key a position, kept for the life of the dictionary. */
public interface IWritableDictionary<K> {

	/** @return the position of the key, added at the end if unknown */
	int map(K key);

	/** @return the position of the key, -1 if unknown */
	int getPosition(K key);

	/** @return the key at the position */
	K read(int position);
}
