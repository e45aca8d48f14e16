/*
 * Marks a hierarchy version that is also a distributed hierarchy.
 */
package com.syvirel.biz.pivot.cube.hierarchy;

public interface IDistributedHierarchyVersion extends IHierarchyVersion, IDistributedHierarchy {

}
