// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.dic.impl;

/** A dictionary of strings. */
public class StringDictionary extends Dictionary<String> {

	private static final long serialVersionUID = 1L;
}
