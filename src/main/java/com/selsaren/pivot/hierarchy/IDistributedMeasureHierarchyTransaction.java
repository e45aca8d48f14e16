package com.selsaren.pivot.hierarchy;

/**
 * The transaction of the measure hierarchy of a query cube.
 */
public interface IDistributedMeasureHierarchyTransaction extends IDistributedHierarchyTransaction, IMeasureHierarchyTransaction {

}
