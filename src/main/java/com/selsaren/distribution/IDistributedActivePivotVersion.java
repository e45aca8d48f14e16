/*
 * Combines the pivot version and distributed pivot contracts without adding members.
 */
package com.selsaren.distribution;

import com.syvirel.biz.pivot.IActivePivotVersion;

public interface IDistributedActivePivotVersion extends IActivePivotVersion, IDistributedActivePivot {

}
