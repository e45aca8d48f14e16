// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.pivot.hierarchy;

/** The transaction of a multi-version measure hierarchy. */
public interface IMeasureHierarchyTransaction extends IHierarchyTransaction {
}
