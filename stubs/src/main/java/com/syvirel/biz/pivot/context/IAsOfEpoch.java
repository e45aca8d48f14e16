// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context;

/** The epoch at which queries read the cube: the latest one if none is set. */
public interface IAsOfEpoch extends IContextValue {
}
