// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context;

/** A context value that stays on the node where it is set: it is never sent with a query. */
public interface ITransientContextValue extends IContextValue {
}
