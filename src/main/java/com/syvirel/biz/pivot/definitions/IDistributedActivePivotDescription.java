package com.syvirel.biz.pivot.definitions;

/**
 * The description of a distributed cube.
 */
public interface IDistributedActivePivotDescription extends IActivePivotDescription {

}
