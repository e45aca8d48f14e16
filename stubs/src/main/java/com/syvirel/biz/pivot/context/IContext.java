// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context;

/** The context of a cube: the plugin interface under which context implementations are registered. */
public interface IContext {
}
