// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.ordering;

import java.io.Serializable;
import java.util.Comparator;

/** A comparator that can be sent with what it orders. */
public interface IComparator<T> extends Comparator<T>, Serializable {
}
