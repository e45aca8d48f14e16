// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context;

/** The context value of the MDX queries. */
public interface IMdxContext extends IContextValue {
}
