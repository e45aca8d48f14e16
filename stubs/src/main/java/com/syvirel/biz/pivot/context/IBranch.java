// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context;

/** The branch of the cube that queries read. */
public interface IBranch extends IContextValue {
}
